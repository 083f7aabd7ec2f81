/*
 * Lists a radio playlist and drives a bound audio playback service from it. The playlist is built
 * from resource arrays in onCreate or, when expandable, loaded or expanded by a playlist manager
 * service. That service answers with broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist; syncServicePlaylist hands it to the audio service and bindListAdapter shows it.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them,
 * so broadcasts arrive only while the activity is started. Playback broadcasts, the once-a-second
 * progressUpdater and the paused-state blinker keep the title, time, seek bar and buttons current,
 * and the trackInfo fields carry fetched metadata into the track info dialog.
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
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so the play, pause and stop buttons found in onCreate can all
 * share onClick, which branches on the clicked view's id.
 */
public class Radio97423  extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean firstLaunch = true;
	
	/* THEME STUFF */
	
	private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();
	
	/* RECEIVERS */
	
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each receiver is registered in onStart only while its field is null, and unregistered and
	 * nulled in onStop, so a start after a stop registers exactly one fresh instance.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Cancelled and cleared in onStop; its doInBackground loop checks isCancelled on every pass,
	 * so cancelling ends the scan early.
	 */
	private CacheSyncTask cacheTask;
	
	/* GENERAL FIELDS */
	
	private boolean retainingConfig;

	/**
	 * Filled by onSaveInstanceState and onRestoreInstanceState, applied in onResume and then
	 * cleared, so the saved scroll position is restored only once.
	 */
	private Parcelable listState;
	
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * then starts the spinner. It is saved in the instance state, so a pending spinner survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only when
	 * this is set.
	 */
	private boolean needRefreshAction;
	
	// Dialog IDs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Shown by onPrepareDialog once a metadata fetch finishes, filled from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a metadata fetch, because onPrepareDialog
	 * launches the task for trackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Dialog fields
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the description scroll view. It is saved while the dialog shows and
	 * reapplied after the text is set; each new fetch resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by the fetch callbacks and read by onPrepareDialog. A null
	 * or empty value hides that section of the dialog, so callbacks set "" for sections that have
	 * no data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a fetch is pending; it is saved under GettingTrackInfo so a recreated
	 * activity knows a fetch was under way. The callbacks and the cancel listener clear it.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * The running metadata task; it is cancelled in onDestroy or when the progress dialog is
	 * cancelled, and nulled by every completion path.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; it picks between the
	 * playlist manager path and a playlist built directly from resources.
	 */
	private boolean playlistExpandable;
	
	/* AUDIO FIELDS */

	// -1 means the theme hasn't been read yet
	int themeId = -1;

	/**
	 * True only after a create without saved state. Whichever of bindListAdapter or
	 * onServiceConnected first has both a playlist and a service may auto-play track 0, then
	 * clears it so this happens at most once.
	 */
	private boolean initialLoad;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The list shown in the adapter. It is replaced when the playlist manager broadcasts a new
	 * list, or by the service's own copy when onServiceConnected finds that copy matches.
	 */
	private Playlist playlist;
	
	/**
	 * Set in onServiceConnected and nulled in onDestroy; every use checks for null because
	 * broadcasts and clicks can arrive before the binding completes.
	 */
	private AudioService audioService;
	
	// True after the service connection is established
	private boolean serviceBound;
	
	// True when a request has been sent to bind the service
	private boolean bindRequested;
	
	// True when a track may be set as ringtone
	private boolean ringtoneAllowed = false;
	
	// True when a track may be set as notification sound
	private boolean notificationAllowed = false;
	
	// True when a track may be set as alarm sound
	private boolean alarmAllowed = false;

	// True when a track may be shared
	private boolean shareAllowed = true;

	// True when the share action is shown in the options menu
	private boolean shareEnabled = false;
	
	// Toggled by the blinker to show or hide the time view
	private boolean blinkVisible = false;

	/**
	 * Added to adapter positions to turn them into playlist indexes in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	
	/* CACHE FIELDS */

	private AudioCacheService cacheService;
	
	// True after the cache service connection is established
	private boolean cacheBound;
	
	private CacheLoadTask cacheListener;
	
	/* VIEW FIELDS */
	
	private TextView timeView;
	/**
	 * The title and seek bar views are looked up lazily and nulled in onStop, and titleView also
	 * in playTrackAt, so the next use looks them up again.
	 */
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * Looked up lazily in onCreate and again in updatePlayPauseButtons, since the controls layout
	 * may not contain every button.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * The last text given to setTrackTitle, kept even when no title view exists. It is saved in
	 * the instance state so onCreate can restore the title, and the Stopped handling compares it
	 * against the no_track text.
	 */
	private String statusText;

	/**
	 * onDestroy releases its foreground and background drawables and drops the reference.
	 */
	private ImageView albumArt;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one showing instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	
	/* THREADING FIELDS */
	
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display captured at create time; it stays -1 if no display is
	 * returned.
	 */
	private int rotation = -1;

	/**
	 * Builds the controls, restores the saved state, then either asks the playlist manager to load
	 * the list or builds it from resources and binds the adapter straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		// The controls come from a ViewStub swapped to the radio_controls layout; with NO_ID the
		// inflated root keeps its own id. If inflation gives nothing, the stub is hidden.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				// Set track title view colors
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A parse failure throws IllegalArgumentException and leaves the title's
						// layout colour in place.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
						// Keep the default color
					}
				}
			}
		}

		// The null check lets a button found earlier be reused; any button the layout lacks is
		// simply left without a listener.
		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Read the saved theme
		if (themeId == -1) {
			// -1 marks the theme as not yet read, so the saved theme is fetched only once per
			// instance.
			themeId = ThemeHelper.getThemeId(this);
		}
		
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// Set title color and text
			ThemeHelper.setupActionBar(ab, false, themeHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}
		
		// Registering the list for context menus is what makes a long press reach
		// onCreateContextMenu.
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		// True when track info was shown or being fetched before recreation
		boolean musicPanelVisible;
		
		// Restore the saved instance state
		if (savedInstanceState != null) {
			// Restores the track info dialog state first, because whether the dialog was showing
			// or a fetch was pending decides the max age used to load the playlist below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was pending or the dialog was open. In either case loadPlaylist
			// gets a max age of 0 instead of one day, which is 86400000 ms (24 × 60 × 60 × 1000).
			musicPanelVisible = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last title back into the title view, or keeps it in statusText if the
				// view is missing.
				setTrackTitle(statusText);
			}
			
			// These three flags are restored so a spinner, refresh item or expandable state left
			// over from before recreation carries on.
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			musicPanelVisible = false;
		}
		// Only a fresh start may auto-play; a recreated activity never does.
		this.initialLoad = savedInstanceState == null;
		
		// Create the Playlist if necessary
		if (!Radio97423_PlaylistManager.isLoading(this)) {
			// Runs only when the manager is not already loading. An expandable list is loaded
			// asynchronously and arrives later through PlaylistManagerReceiver; otherwise the list
			// is built here and bound at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97423_track_types, R.array.Radio97423_track_files);
			
			if (playlistExpandable) {
				// The refresh item is needed only for expandable lists, since refreshing
				// re-expands the list.
				this.needRefreshAction = true;
				
				// Load the playlist (asynchronously)
				loadPlaylist(!showingTrackInfo && !musicPanelVisible ? 86400000L : 0L);

			} else {
				// Build the playlist from the static resources
				this.playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97423/radio_playlist_464585_378700_97423")
					.setResources(this, R.array.Radio97423_track_files, R.array.Radio97423_track_titles,
							R.array.Radio97423_track_descriptions, R.array.Radio97423_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();

				// For the static list the adapter can be bound immediately because the playlist
				// already exists.
				bindListAdapter(listView);
			}

		} else {
			// A load is already running. On a fresh start the expandable flag is recomputed here,
			// while on recreation it was restored from the bundle; the spinner shows if the
			// manager is still expanding.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio97423_track_types, R.array.Radio97423_track_files);
			}
			if (Radio97423_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		final Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			rotation = disp.getRotation();
		}
		
	}
	
	/**
	 * Binds the audio service, registers the three receivers and refreshes the controls. The
	 * refresh does nothing until the service is connected, and onServiceConnected refreshes again
	 * once it is.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		streamType = PodcastPreferences.getPlayMode(this);
		
		final Intent startIntent;
		// bindRequested keeps a second bind from being sent while one is pending; onStop clears
		// both flags after unbinding. The intent carries a player type extra of 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			startIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			final IntentFilter filt;
			// Actions the audio service broadcasts for state, now-playing text, position, track
			// changes and errors; all are handled by AudioServiceReceiver.
			filt = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			filt.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filt.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			filt.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			filt.addAction("com.selrinex.broadcast.ERROR");
			
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filt);
			}
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter filt;
			// Result actions of SetRingtoneService, received after setAsRingtone starts that
			// service.
			filt = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filt.addAction("com.selrinex.SetRingtoneService.ERROR");
			
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filt);
			}
		}
		
		if (playlistReceiver == null) {
			final IntentFilter filt;
			// Results of the playlist manager's load, expand and save requests, plus its error
			// report.
			filt = new IntentFilter("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filt.addAction("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filt.addAction("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filt.addAction("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filt.addAction("com.selrinex.Radio97423.PlaylistManager.broadcast.ERROR");
			
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filt);
			}
		}
		
		// Update the playback controls and the current time
		refreshPlaybackUi();
	}
	
	/**
	 * For expandable lists, re-checks the manager after a restart. An expanded list is expanded
	 * again, and a saved list is reloaded with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			
			final PlaylistStatus status = Radio97423_PlaylistManager.getStatus(this);
			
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

		// Restores the list scroll saved by onSaveInstanceState and then drops it so a later
		// resume does not jump back.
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
	 * Saves the list scroll and the playlist position on every pause, so bindListAdapter can
	 * restore them even if the process is later killed.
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
		final AudioService service = audioService;
	}
	
	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving it, so two saves
		// are not queued.
		super.onStop();
		
		if (playlistExpandable && !Radio97423_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding only when bound; clearing bindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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
		// paused, progressUpdater from refreshPlaybackUi while playing.
		if (blinker != null) {
			// The blinker may stop in its hidden phase, so the time view is made visible again
			// below.
			blinker.stop();
		}
		// Also removes the pending progressUpdater posted on the time view, ending the
		// once-a-second chain.
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		
		// Dropped so the next use looks them up again.
		titleView = null;
		seekBar = null;
		
		// Ensure the progress action bar isn't still spinning
		hideProgressAction();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		final AudioService service = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if (albumArt != null) {
			albumArt.setImageDrawable(null);
			albumArt.setBackgroundDrawable(null);
			albumArt = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag
		// again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list scroll, the dialog and fetch state, the trackInfo strings, the menu flags and
	 * the title so onCreate can restore them.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Only get the text view scroll if we're actually showing the track info
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read only while the track info dialog shows; otherwise the key
			// is left out and onCreate falls back to 0.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Asks the playlist manager to expand and save the playlist
	 */
	private void expandPlaylist() {
		// The manager gets an empty playlist through a static setter and the resource array ids
		// through extras, and is told to save after expanding. The result comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
		final Intent expand = new Intent("com.selrinex.Radio97423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97423_PlaylistManager.class);
		final Playlist playlist = new Playlist.PlaylistBuilder(this)
		.setFolder("Radio97423/radio_playlist_464585_378700_97423")
		.setLoadMode(Playlist.LoadMode.AUTOMATIC)
		.setShuffleMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(this.getClass().getName())
		.build();
		if (playlist != null) {
			// Hand the playlist to the manager so that it can expand it
			Radio97423_PlaylistManager.setCurrentPlaylist(playlist);
			
			// Extras
			expand.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97423_track_files);
			expand.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97423_track_titles);
			expand.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97423_track_descriptions);
			expand.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97423_track_types);
			expand.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97423_playlist.json");
			expand.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expand);
			
			showProgressAction();
		} else {
			// When the builder gives no playlist, the current one stays bound to the list.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so the list view keeps the
	 * same adapter across reloads.
	 */
	private void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97423));
			} else {
				// Reset the backing Playlist instead of replacing the adapter
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Reapplies the first visible row and its pixel offset written by
			// savePlaybackPosition; both default to 0, the top of the list.
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}
			
			// Auto-play needs a playlist and a connected service, and happens only on the initial
			// load.
			if (initialLoad && playlist != null && audioService != null) {
				final boolean arePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Reads as isStopped() || (isPaused() && !arePlaying). A stopped service plays
				// track 0, a service paused on another list switches to track 0, and a service
				// paused on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !arePlaying) {
					playTrackAt(0);
				}
				
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Sets the current index, gives the service this playlist with auto-play off and starts
	 * playback through a play intent carrying the index. The item is looked up through the list
	 * adapter, so the position must be valid for the adapter.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		final AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
			
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
			startService(playIntent);
			
			// The title view is looked up again later, so refreshPlaybackUi writes the title anew
			// for the new track.
			titleView = null; // Make sure the view is looked up again
			
			// If the service is not bound yet, it is bound with the same intent;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int track = listOffset + position;
		
		if (track >= 0) {
			playTrackAt(track);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and the playlist and saves it under REPEAT_MODE in the same
	 * preferences file getRepeatMode reads, so the choice survives restarts.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// Send message to AudioService
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Save in settings
		final SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Sets the mode on this activity's playlist and on the service's playlist, which may be a
	 * different object, then saves it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		
		final Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.setShuffleMode(shuffleMode);
		}
		
		// Save in settings
		final SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Prefers the saved mode, then the playlist's, then the service's, then SEQUENTIAL. A saved
	 * string must be a ShuffleMode constant name, since valueOf accepts nothing else.
	 */
	private ShuffleMode getPlaylistMode() {
		final SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		
		if (mode == null) {
			// Default to the playlist
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode(); // Or the service
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	// The repeat mode that setRepeatMode saved, OFF when none is.
	private RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	
	/**
	 * Saves the first visible row and the top pixel of the first child, 0 when the list has no
	 * children. With row 5 scrolled up by 30 pixels this stores 5 and -30, which
	 * setSelectionFromTop later reapplies.
	 */
	private void savePlaybackPosition() {
		int index = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
				if (playlist != null) {
					// The player state and current index are written only when a playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The share item is removed unless sharing is enabled; otherwise its provider gets a share
	 * intent built from what is playing now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (!shareEnabled) {
			menu.removeItem(R.id.share);
		} else {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(createShareIntent());
				}
			}
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// refreshItem is captured only when the refresh item is kept, because showProgressAction
		// needs it. A spinner requested before the menu existed starts here.
		if (!needRefreshAction) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressAction();
			}
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the stop, refresh, share, shuffle, repeat and go-to-current items. Anything not
	 * handled locally goes to ThemeHelper.handleOptionsItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		
		// Saving the scroll first lets bindListAdapter return to the same place once the expanded
		// list arrives.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			
			handled = true;
			break;
			
		case R.id.share: {
			final Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			
			handled = true;
			break;
		}
		
		// The shuffle items leave handled false, so ThemeHelper and the superclass still see them
		// afterwards.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				
				handled = true;
			}
			break;
		}
		
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				
				handled = true;
			}
			break;
		}
		
		case R.id.goto_current_track: {
			if (playlist != null) {
				final AudioService service = audioService;
			}
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		}
		
		// Check the internal theming system
		handled = handled || ThemeHelper.handleOptionsItem(this, item);
		
		// If not handled locally, try the parent method
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * @return True if the service is using this activity's playlist
	 */
	private boolean isPlayingPlaylist() {
		// Compares with isSamePlaylist rather than by reference, so a copy of this list held by
		// the service still counts as this list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Each menu item's id is the adapter position and its group id picks the action: 6 for track
	 * info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share. onContextItemSelected
	 * adds listOffset back to the position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Builds the menu only when the row maps to a valid playlist index.
		int position = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// A ringtone also needs a device that reports a phone type.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Reads the adapter position from the item id and dispatches on the group id; unknown groups
	 * and the -1 id go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			// A row position becomes a playlist index; for example a listOffset of 2 turns row 3
			// into track 5.
			final int track = listOffset + position;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (notificationAllowed) {
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (alarmAllowed) {
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4: { // Share the track
				if (shareAllowed) {
					Intent intent;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							// If the built text is empty, the share falls back to the app name.
							String content = buildNowPlayingText(audioItem);
							if (content.length() == 0) {
								content = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					
					// Launch the intent
					if (intent != null) {
						startActivity(intent);
					}
				}
				
				break;
			}
			
			// Stores the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog for that dialog.
			case 6: { // Track info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				
				break;
			}
				
			// Downloads only cacheable items that are not live streams, through the bound cache
			// service if present and otherwise by starting it with a DOWNLOAD intent.
			case 11: { // Download track to cache and play it
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.getUri(), false, true);
						} else {
							final Intent download = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
							download.putExtra("com.selrinex.extra.AUTOPLAY", true);
							
							startService(download);
						}
					}
				}
				
				break;
			}
			
			case 12: { // Download track to cache
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.getUri(), false, false);
						} else {
							final Intent download = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
							download.putExtra("com.selrinex.extra.AUTOPLAY", false);
							
							startService(download);
						}
					}
				}
				
				break;
			}
			
			case 13: { // Stop downloading track to cache
				// Cancelling needs the bound cache service, because no intent path is offered
				// here.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				
				break;
			}
			
			case 14: // Play
				playTrackAt(track);
				break;
			
			case 15: // Play
				playTrackAt(track);
				break;
				
			case 16: { // Pause
				// Pause acts only when the service is playing this list and the chosen row is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				
				break;
			}
			
			case 17: { // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				break;
			}
			
			// Resets the current track's playback position and zeroes its cached byte count. For
			// any other track only the cached bytes are zeroed, and only with a bound cache
			// service.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						
						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(track), 0);
						}
						
						changed = true;
					} else if (cacheService != null) {
						cacheService.setBytes(playlist.getUri(track), 0);
						changed = true;
					} else {
						changed = false;
					}
					
					// The list is redrawn only when a reset actually happened.
					if (changed) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}
			
			// Deletes the cached copy through the bound cache service, or by starting it with a
			// DELETE intent.
			case 19: { // Delete the cached track
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.getUri());
						} else {
							final Intent delete = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
							
							startService(delete);
						}
					}
				}
				
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	// Dialog Fields
	boolean showingTrackInfo;
	
	/**
	 * Creates the about, track info and progress dialogs. The track info view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
			
		case DIALOG_TRACK_INFO:
			// Both the OK button and a cancel clear showingTrackInfo, so a closed dialog is not
			// saved as open.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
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
			
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			
			// Cancelling the progress dialog stops the task and removes the dialog, so the next
			// showDialog creates a new one. Nothing happens if no task is running.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Fills the track info dialog each time it shows, and for the progress dialog starts the
	 * metadata fetch for trackInfoItem. Every showing of the progress dialog therefore starts a
	 * new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title is replaced by the track_has_no_title string rather than
					// hidden.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, line and text only when its string is
				// non-empty, and hides all three otherwise; album, year, shoutcast and description
				// follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restores trackInfoScrollY, which is 0 after a new fetch or the offset
						// saved before recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// This has to be posted after the text is modified
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null item means there is nothing to fetch, so the dialog is dismissed with an
			// error toast instead.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams get stream metadata from a MetadataTask; other tracks get file tags
				// from an asset or remote task that share one listener.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					
					// Close the progress dialog and show the stream metadata in the track info dialog
					final MetadataTask task = new MetadataTask(new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo metadata) {
							// Removing the progress dialog first lets the track info dialog
							// replace it; trackInfoItem is cleared to mark the fetch finished.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
							trackInfoItem = null;
							if (metadata != null && metadata != ShoutcastInfo.empty()) {
								String newline  = System.getProperty("line.separator");
								
								// The song title is appended after a blank line, so a station
								// "Radio" playing "Song" gives "Radio", an empty line, then
								// "Song".
								if (metadata.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								
								// Five lines joined by the platform line separator: online status,
								// current and unique listeners, peak, maximum and bitrate. A
								// non-zero status counts as online.
								trackInfoShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) :  getString(R.string.metadata_status_offline)) + newline +
										getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline +
										getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline +
										getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline +
										getString(R.string.metadata_bitrate, metadata.getBitrate());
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
							
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				
					trackInfoTask = task;
					
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					
					// Close the progress dialog and show the results in the track info dialog
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							// Shared by the asset and remote tasks. A null result leaves artist,
							// album and year empty, which hides those sections.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							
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
							
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					
					// Asset tracks are opened with AssetManager.openFd and passed to the task as a
					// file descriptor.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						
						// Open the asset file as the task param
						try {
							final String assetFile = item.getUri();
							final String assetDir = playlist != null ? playlist.getFolder() : "Radio97423/radio_playlist_464585_378700_97423";
							// Joins the folder and the file with "/", or uses the file name alone
							// when the folder is null or empty; folder "music" and file "a.mp3"
							// give "music/a.mp3".
							final String assetPath = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + assetFile : assetFile;
							
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException ioe) {
							ioe.printStackTrace();
							
							// When openFd throws, the dialog still shows, with only the title and
							// description.
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								// Posted so the dialog removal and the new showDialog run after
								// onPrepareDialog returns rather than inside it.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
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
					} else {
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						
						task.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Radio97423.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Hands the new playlist to the audio service, keeping the current track if the service plays the same list
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Gives the service the new list while keeping its current track. If the service plays a
		// different list, it keeps that list and nothing changes.
		if (audioService != null && newPlaylist != null) {
			final Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.resetSeed();
				
				// The service's list is compared with the playlist field, which both callers have
				// just set to newPlaylist, so equal lists skip the track search.
				if (!oldList.isEqualTo(playlist)) {
					if (!oldList.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Find the currently playing track in the new list
					int trackIndex = oldList.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item.
					// Otherwise the item is found in the new list, first by item and then by URI,
					// and -1 means not found.
					if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					
					// If the old index 3 no longer matches and the playing item sits at 5 in the
					// new list, the new list's current index becomes 5; an index of -1 is left
					// unset.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// The new list takes the service's playback state so it matches what is actually
				// playing.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * True only with a bound cache service and a non-empty URI, and only when the file the service
	 * maps the URI to exists on disk.
	 */
	private boolean cachedFileExists(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/* RECEIVER METHODS */
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles manager results: a loaded or expanded list replaces the playlist, a list that
		 * did not load is expanded from resources, and an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the list to the service if it is unused or already plays this list
				boolean playOnSet = true;
				// Decided before the playlist is replaced, against the old list. It is true when
				// the service is connected and either has no list or already plays this one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playOnSet = false;
				}
				
				// The saved repeat and shuffle choices are read first and applied to the incoming
				// list so they are not lost.
				final RepeatMode oldMode = getRepeatMode();
				final ShuffleMode randomizeOrder = getPlaylistMode();
				
				final Playlist p = Radio97423_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					
					// Set the repeat and shuffle modes
					playlist.setRepeatMode(oldMode);
					playlist.setShuffleMode(randomizeOrder);

					syncServicePlaylist(playlist);
					
					// Set the list adapter to bind the new list
					bindListAdapter(getListView());
					
					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();
					
					// playOnSet is false whenever the service is null, so the service is not
					// dereferenced here without it.
					if (playOnSet) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					refreshPlaybackUi();
					
					// A service paused on this list restarts the blinker for the time view.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved list falls back to expanding from the resource arrays.
				expandPlaylist();
				
			} else if ("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only hand the list to the service if it is unused or already plays this list
				boolean playOnSet = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playOnSet = false;
				}
				
				final RepeatMode oldMode = getRepeatMode();
				final ShuffleMode randomizeOrder = getPlaylistMode();
				
				final Playlist p = Radio97423_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					
					// Set the repeat and shuffle modes
					playlist.setRepeatMode(oldMode);
					playlist.setShuffleMode(randomizeOrder);

					syncServicePlaylist(playlist);
					
					// Set the list adapter to bind the new list
					bindListAdapter(getListView());
					
					if (playOnSet) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				
				// The spinner stops whether or not the manager returned a list.
				hideProgressAction();
				
			} else if ("com.selrinex.Radio97423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved
				
			} else if ("com.selrinex.Radio97423.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name for valueOf; only
				// ERROR_EXPANDING changes anything, by stopping the spinner.
				final String result = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (result != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(result);
					
					switch (status) {
					case ERROR_EXPANDING:
						hideProgressAction();
						break;
						
					default:
						// Ignore all other errors
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Registered in onStart for the two result actions SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Applies audio service broadcasts to the controls, but only while the service plays this
	 * activity's playlist, so updates about another list leave the screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (isPlayingPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws for a
					// missing or unknown name.
					final PlaybackState playbackState = PlaybackState.valueOf(state);
					
					switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							// Set the track title
							final String trackName = audioService.getNowPlayingText();
							setTrackTitle(trackName);
						}
						
						// updatePlayPauseButtons(true) shows pause only if the service plays this
						// list, which the check above guarantees.
						updatePlayPauseButtons(true);
						
						if (blinker != null && timeView != null) {
							// Stop the blinker at a visible state
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						// Preparing resets the seek bar and time so the previous track's position
						// is not shown.
						setTimeText("0:00");
						
						break;
						
					// refreshPlaybackUi restarts the once-a-second progress chain for the new
					// playback.
					case Playing:
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && timeView != null) {
							// Stop the blinker at a visible state
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}				
						
						break;
						
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (blinker != null && timeView != null) {
							// Stop the blinker at a visible state
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						
						// The title is cleared after playback ends, unless it already shows the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Clear the track title, since playback is done
							setTrackTitle("");
						}
						
						break;
						
					// While paused, the blinker makes the time view flash.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							blinker.start();
						}
						break;
						
					default:
						break;
					}
					
					// Every state change redraws the rows, which can depend on the playback state.
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra, 0 when absent, moves the seek bar when one exists and
					// always updates the time text.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						// Update track position
						final int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						
						setTimeText(TimeFormatter.format(position));
					}

				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. Once the service has stopped and the title
					// was cleared, later text is also turned into "" so the title stays blank.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null) {
						// Keep the title cleared while the service is stopped
						final PlaybackState playbackState = audioService.getState();
						
						if (playbackState == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					
					setTrackTitle(title);
				}
				
				else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				}
				
				else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves the title as
					// it was.
					final String title = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					
					if (title != null) {
						setTrackTitle(title);
					}
					
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97423 activity;
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final Radio97423 activity = this.activity;
		}
	}
	
	/**
	 * Reconciles cache entries with the playlist and service on a worker thread, reading the
	 * activity's fields. It returns a Boolean that tells onPostExecute whether the list needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio97423 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updateUI;
			
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (activity.audioService != null) {
					// Only when the service plays this list can its current item be matched
					// against playlist items.
					final boolean arePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = arePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					final int count = activity.playlist.size();
					updateUI = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.getUri();
							final boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Unmark cached entries whose file is missing or when caching is off
								if (cacheItem.isComplete() && !(cacheEnabled && activity.cachedFileExists(uri))) {
									// A complete entry is marked unsaved when caching is off or
									// its file is missing.
									activity.cacheService.setSaved(uri, false);
									updateUI = true;
								}
								
								final CacheState cacheState = cacheItem.getState();
								
								// With auto-download on, queued items are downloaded unless they
								// are live streams or not cacheable. A PLAYING or STREAMING mark
								// on anything but the current track is reset to STOPPED.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									// Download queued tracks
									if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
										activity.cacheService.downloadItem(audioItem.getUri(), false, false);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!arePlaying || !isCurrentTrack)) {
									// Clear stale playing states
									activity.cacheService.setState(uri, CacheState.STOPPED);
									updateUI = true;
								}
							}
							
							// The currently playing file is either streaming or playing based on the audio service
							if (arePlaying && isCurrentTrack) {
								// The current track's state follows the service: STREAMING or
								// PLAYING while playing, and PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheState.STREAMING);
										updateUI = true;
									} else {
										activity.cacheService.setState(uri, CacheState.PLAYING);
										updateUI = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				} else {
					// No audio service, just check the cache contents
					final int count = activity.playlist.size();
					// Without a service only stale complete entries are unmarked, under the same
					// rule as above.
					updateUI = false;
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.getUri();
							
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).isComplete()
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.setSaved(uri, false);
								updateUI = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					final AudioCacheService service = activity.cacheService;
				}
				updateUI = false;
			}
			
			// The flag is boxed because the task's result type is Object.
			return new Boolean(updateUI);
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updateTrack = (Boolean) result;
			// A cancelled task never redraws the list.
			if (!isCancelled() && updateTrack) {
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
		
	}
	

	/* SERVICE CONNECTIONS */
	
	/** Defines callbacks for AudioService binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Stores the service, refreshes the controls, then decides whose playlist wins. A matching
		// playlist held by the service replaces this one, so both share one object and index; an
		// empty or missing one receives this activity's list.
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			
			refreshPlaybackUi();
			
			// A service already paused on this list makes the blinker start right away.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				// A non-empty service list that does not match is left alone, so another list's
				// playback is not replaced.
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						// Use the service's copy of the playlist
						playlist = p;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						
						final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				
				// Auto-play on first launch happens here when the service connects after the
				// playlist was bound, under the same rule as in bindListAdapter.
				if (initialLoad) {
					final boolean arePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !arePlaying) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}
		}

		// Only clears serviceBound; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};
	
	/** Defines callbacks for AudioCacheService binding */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;
			
			cacheService.requestItem("Radio97423_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};
	
	// Toggles the time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		// Each tick flips blinkVisible after applying it, so the time view alternates between
		// visible and invisible.
		@Override
		public final void run() {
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
	 * Updates the seek bar and time from the service position and reposts itself every 1000 ms
	 * while the service is playing. The chain ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					
					// A position of -1 means none is known, so the time shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					
					// The repost goes through the seek bar when it exists and through the time
					// view otherwise.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					final int currentPosition = audioService.getPosition();
					
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
				
			}

		}

	};
	
	/* SET RINGTONE METHODS */

	/**
	 * @return True if there is no telephony service or the phone type is not NONE
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		// A null TelephonyManager counts as phone capable; only a reported PHONE_TYPE_NONE does
		// not.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * @param position The position on the list that was long-pressed
	 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		// Needs mounted external storage and a valid playlist index, refuses live streams and
		// refuses ringtones on devices without a phone. Otherwise it starts SetRingtoneService
		// with the item, folder and type, and the result returns through SetRingtoneReceiver.
		final String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// Get the media file from the list
				final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent data = new Intent(this, SetRingtoneService.class);
						data.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
						data.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						data.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(data);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Cannot continue, so show a toast
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return The string of the ringtone type
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		// Throws for any value other than the three RingtoneManager types, which are the only ones
		// setAsRingtone is given in this activity.
		final String ringtoneTypeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType); 
		}
		
		return ringtoneTypeName;
	}

	/**
	 * Prefers the active service's now-playing text plus a shareable URI, then the playlist's
	 * current item through buildNowPlayingText, and finally a listening-to line with the app name.
	 */
	private Intent createShareIntent() {
		String trackName = "";
		
		// For now-playing text "Song" and a shareable URI "u", the result is the listening_to text
		// for "Song" followed by " u".
		if (audioService != null && audioService.isActive()) {
			final String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				trackName = getString(R.string.listening_to, nowPlaying);
			}
			
			final AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasShareableUri()) {
				if (trackName.length() > 0) {
					trackName += " ";
				}
				
				trackName += item.getUri();
			}
			
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackName = buildNowPlayingText(playlist.getCurrentItem());
			
		}
		
		// An empty result, such as an active service with no text and no shareable URI, falls back
		// to the app name.
		if (trackName.length() == 0) {
			trackName = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}
		
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackName);
		
		return intent;
	}

	/**
	 * Formats an item as title, details in parentheses, then a shareable URI, wrapped in the
	 * listening_to string. Title "T" with no artist, album "A" and year "Y" gives "T (A, Y)".
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String trackName;
		if (item != null) {
			trackName = item.getTitle();
			if (trackName != null && trackName.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();
				final boolean showArtist = artist != null && artist.length() > 0;
				final boolean showAlbum = album != null && album.length() > 0;
				final boolean showYear = year != null && year.length() > 0;
				
				// Details are joined with ", " in the order artist, album, year, and only the
				// non-empty ones appear.
				if (showArtist || showAlbum || showYear) {
					String details = trackName + " (";
					if (showArtist) {
						details += artist;
						if (showAlbum) {
							details += ", " + album;
						}
						if (showYear) {
							details += ", " + year;
						}
					} else if (showAlbum) {
						details += album;
						if (showYear) {
							details += ", " + year;
						}
					} else if (showYear) {
						details += year;
					}
					
					trackName = details + ")";
				}
				
				if (item.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					
					trackName += item.getUri();
				}
			} else {
				// Without a title the URI alone is used, or "" when the item has no URI.
				final String url = item.getUri();
				
				if (url != null && url.length() > 0) {
					trackName = item.getUri();
				} else {
					trackName = "";
				}
			}
			
		} else {
			trackName = "";
		}
		
		return getString(R.string.listening_to, trackName);
	}
	
	/**
	 * Handles the control clicks. Play hands this playlist to the service before playing; prev and
	 * next go through the service only when it plays this list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		final int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				
				final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist, with a
				// player type extra of 3.
				play.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				
				startService(play);

			}
			
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pause);
			}
			
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
				
			} else if (playlist != null) {
				// While the service plays another list, prev and next only move this list's index
				// and redraw the rows, without starting playback.
				playlist.previous();
				
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
			}
			
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
				
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
			}
		} else if (viewId == R.id.indicator_shuffle_box) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getPlaylistMode
			// resolves.
			final ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();
			
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			switch (repeatMode) {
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

	/* UI METHODS */
	
	private void showToast(String text) {
		// Empty or null text shows nothing; the single toast is created on first use.
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * The menu's refresh item, whose action view becomes a spinner. It is null before
	 * onCreateOptionsMenu and whenever the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	
	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady and
	 * honoured in onCreateOptionsMenu.
	 */
	private void showProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Start the progress once the options menu is created
			this.startProgressWhenReady = true;
		}
	}
	
	private void hideProgressAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		// Clearing the flag also cancels a spinner that was requested but not yet shown.
		startProgressWhenReady = false;
	}
	
	/**
	 * Acts only when the service plays this list. It sets the time from the position, restarts the
	 * progress chain while playing and updates the buttons.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// The title is written only while the title view has not been looked up yet, as
				// after playTrackAt or onStop.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int currentPosition = audioService.getPosition();
				
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				
				// Starts the once-a-second progress chain while playing, removing an earlier one.
				if (audioService.isPlaying() && timeView != null) {
					// Removing before posting keeps a single chain running, even when this method
					// is called again while playing.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is within the given age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long expiration) {
		final Intent load = new Intent("com.selrinex.Radio97423.PlaylistManager.action.LOAD", null, this, Radio97423_PlaylistManager.class);
		load.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97423_playlist.json");
		load.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		
		startService(load);
	}
	
	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, because the manager saves that current playlist.
	 */
	private void savePlaylist() {
		final Intent save = new Intent("com.selrinex.Radio97423.PlaylistManager.action.SAVE", null, this, Radio97423_PlaylistManager.class);
		save.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97423_playlist.json");
		
		// Hand the current playlist to the manager to be saved
		Radio97423_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(save);
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service plays this
	 * list, and play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks the time view up lazily; if the layout has none, the text is dropped.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			this.timeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	private void setTrackTitle(final String trackTitle) {
		// Keep the status text even if the view doesn't exist
		statusText = trackTitle;
		// The view is looked up again whenever titleView was nulled, such as after onStop or
		// playTrackAt.
		if (titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}
}
