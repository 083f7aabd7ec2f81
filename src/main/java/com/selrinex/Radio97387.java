/*
 * Presents a radio playlist as a list screen with play, pause and stop controls, and drives
 * playback through a bound AudioService instead of playing audio itself. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * the Radio97387_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver and replace the shared playlist field. Broadcasts from the audio service
 * update the title, time, seek bar and play/pause buttons only while this activity's playlist is
 * the one the service holds. The service is bound and the three receivers are registered in
 * onStart and released in onStop, so service calls are guarded against a null audioService.
 * Per-track context-menu actions set ringtones, share text, manage cached downloads or open a
 * track-info dialog that an async task fills in before it is shown.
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
import com.selrinex.CacheItem.CacheState;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio97387 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Theme resource id for this screen; -1 means not resolved yet, so onCreate asks ThemeHelper
	 * only once, and the value is later passed to applyTheme, applyActionBarTheme and getAppName.
	 */
	int themeId = -1;

	/**
	 * Added to a list row position to get the playlist index in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected; with an offset of 0, row 4 is track 4.
	 */
	private int playlistOffset;
	/**
	 * Playlist shown by the adapter and handed to AudioService; null until built in onCreate or
	 * delivered by PlaylistManagerReceiver, and replaced by the service's own instance when
	 * onServiceConnected finds a matching one.
	 */
	private Playlist playlist;
	private CacheLoadTask cacheRequest;
	
	private ImageView albumArtView;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView;
	
	private Toast statusToast = null;
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; onStop calls
	 * unbindService only when it is set.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Marks that bindService has been called, so onStart does not bind again while a connection is
	 * pending; onStop clears it together with audioServiceBound.
	 */
	private boolean audioServiceBinding = false;
	
	/**
	 * Each of these three flags gates both the context-menu entry and the handler for its sound
	 * type; the ringtone entry also needs hasPhoneService.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * shareEnabled gates the per-track share entry (group 4); shareMenuEnabled decides whether
	 * onCreateOptionsMenu keeps the share action or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	
	/**
	 * Visibility the next blink tick applies: true makes the time view visible, false hides it;
	 * the runnable flips it after each tick.
	 */
	private boolean blinkState = false;
	
	// toggles the current time between visible and invisible
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// Starting from false, the first tick hides the time and the second shows it,
					// so the position flashes; the Preparing, Playing and Stopped handlers and
					// onStop stop the timer and force the view visible so it is not left hidden.
					if (blinkState)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkState = !blinkState;
				}
			}
		}
	);
	/**
	 * Created with the activity on the main thread; onPrepareDialog posts through it so removing
	 * dialog 3 or showing dialog 2 happens after the current prepare call has returned.
	 */
	private final Handler handler = new Handler();

	private static boolean defaultEnabled = true;
	
	/**
	 * Scroll state of the list from onSaveInstanceState or onRestoreInstanceState; onResume
	 * applies it once and clears it so a later resume does not jump back.
	 */
	private Parcelable listState;
	
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();
	
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configurationRetained;

	/**
	 * Content view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be on screen; set by the fetch listeners before
	 * showDialog(2), cleared by its OK button or cancel, and saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; set before showDialog(3) and cleared when a result
	 * arrives or the progress dialog is cancelled. It is saved in the bundle so a recreated
	 * activity can start the fetch again when dialog 3 is prepared.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task, kept so cancelling dialog 3 or onDestroy can cancel it; the result
	 * listeners reset it to null.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Vertical scroll of the description in dialog 2, saved with the instance state and reapplied
	 * after the dialog is laid out; reset to 0 for each new fetch.
	 */
	int trackInfoScrollY;

	/**
	 * True when the resource arrays describe a playlist that Radio97387_PlaylistManager must load
	 * or expand; it switches onRestart, onStop and the refresh action onto the manager path.
	 */
	private boolean playlistExpandable;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Refresh action item found in onCreateOptionsMenu, null before the menu is built or when the
	 * refresh item was removed; showProgress and hideProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	
    /**
     * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
     * show the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; only the expandable-playlist paths set
     * it.
     */
    private boolean needRefreshAction;
    
    /**
     * True only on a fresh start with no saved state; whichever of populateList and
     * onServiceConnected first sees both the playlist and the service may auto-play track 0, and
     * then clears it.
     */
    private boolean initialLoad;
	
	/**
	 * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
	 * to decide whether a stop clears the title.
	 */
	private String statusText;
    
	/**
	 * File name given to the playlist manager for loading, saving and expanding this screen's
	 * playlist.
	 */
	private static final String EXPANDED_PLAYLIST_FILENAME = "Radio97387_playlist.json";
	
	/**
	 * Builds the controls and list, restores saved fields, then either builds the fixed playlist
	 * at once or asks the playlist manager for it; the service binding and the receivers wait for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		
        setContentView(R.layout.audio_list);
        
        // A null stub leaves the screen without the control row.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
        	controls.setLayoutResource(R.layout.radio_controls);
        	// NO_ID keeps the inflated layout's own root id instead of replacing it with the
        	// stub's id.
        	controls.setInflatedId(View.NO_ID);
        	View controlsView = controls.inflate();
        	if (controlsView == null)
        	{
        		controls.setVisibility(View.GONE);
        	}
        	else
        	{
				// A colour that fails to parse is ignored, leaving the title with its layout
				// colour.
				TextView titleText = controlsView != null ? (TextView)controlsView.findViewById(R.id.track_title) : null;
				if (titleText != null)
				{
					try
					{
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {/* parsing failed, ignore */}
				}        		
        	}
        }
		
		// Each button is looked up only if not already held and gets this activity as click
		// listener; a missing button is skipped.
		playButton = playButton == null ? (ImageButton)findViewById(R.id.play) : playButton; 
		if (playButton != null)
		{
	        playButton.setOnClickListener(this);
		}
		
		pauseButton = pauseButton == null ? (ImageButton)findViewById(R.id.pause) : pauseButton; 
		if (pauseButton != null)
		{
	        pauseButton.setOnClickListener(this);
		}
		
		stopButton = stopButton == null ? (ImageButton)findViewById(R.id.stop) : stopButton; 
		if (stopButton != null)
		{
	        stopButton.setOnClickListener(this);
		}
		
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ThemeHelper.setupActionBar(ab, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}
		
		// initialize known views
		ListView list = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		boolean needToGetTrackInfo = false;
		// Restores the track-info dialog fields, status text and progress flags written in
		// onSaveInstanceState; a non-null GettingTrackInfo item means a fetch was interrupted by
		// recreation.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			needToGetTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view before the service has
			// reconnected.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

	    // Auto-play is allowed only on a fresh start, never after recreation.
	    initialLoad = savedInstanceState == null;
	    
		// create the playlist
		if (!Radio97387_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is idle here, so this activity starts the work itself: expandable
			// playlists go through the manager asynchronously, fixed ones are built and listed
			// immediately.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97387_track_types, R.array.Radio97387_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is 0 when the track-info dialog is showing or being fetched, and
				// 86400000 ms otherwise; the result arrives later as PLAYLIST_LOADED, or as
				// PLAYLIST_NOT_LOADED, which triggers expansion.
				loadPlaylist(showingTrackInfo || needToGetTrackInfo ? 0 : 86400000L);
			}
			else
			{
				// Fixed playlist built from the four parallel resource arrays with repeat off; in
				// onCreate both playlist and audioService are still null, so getPlaybackMode
				// yields SEQUENTIAL here.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97387/radio_playlist_464585_378700_97387")
					.setResources(
						this, 
						R.array.Radio97387_track_files, 
						R.array.Radio97387_track_titles, 
						R.array.Radio97387_track_descriptions, 
						R.array.Radio97387_track_types
					)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getPlaybackMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				// The adapter is created now; auto-play waits for the service connection because
				// audioService is still null at this point.
				populateList(list);
			}
		}
		else
		{
			// The manager is already loading or expanding, so no new request is sent; on a fresh
			// start the expandability flags are computed here, and after recreation the restored
			// values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97387_track_types, R.array.Radio97387_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner, or defers it until the menu exists, while an expansion
			// runs; PLAYLIST_EXPANDED or ERROR_EXPANDING hides it again.
			if (Radio97387_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}			
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);
		ActivityHelper.init(this);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// Left at -1 when no default display is available.
			displayRotation = display.getRotation();
		}
	}
	
    /**
     * Binds AudioService and registers the three receivers; each receiver is created only when
     * null, and onStop unregisters and nulls it, so registrations stay paired across start and
     * stop cycles.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
		LifecycleHelper.onStart(this);

		ActionBar ab = getSupportActionBar();
		ThemeHelper.applyActionBarTheme(ab, themeId);
		
		// Re-read from PodcastPreferences on each start.
		playbackMode = PodcastPreferences.getPlayMode(this);
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			// The bind intent uses the START action with player type 3; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Listens for the service's state, now-playing text, position, track and error broadcasts.
		if (audioServiceReceiver == null)
		{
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
		
        if (playlistManagerReceiver == null)
        {
    		IntentFilter filter = new IntentFilter("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.selrinex.Radio97387.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)
    		{
    			registerReceiver(playlistManagerReceiver, filter);
    		}
        }
        
        // Has no effect until onServiceConnected has set audioService, which refreshes again
        // itself.
        refreshPlaybackState();
    }
    
    /**
     * Coming back from the stopped state, an expandable playlist is requested again according to
     * the manager's status: EXPANDED starts another expansion and SAVED loads the saved file with
     * the 86400000 ms max age.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();

    	if (playlistExpandable)
    	{
    		LifecycleHelper.onRestart();
    		PlaylistStatus status = Radio97387_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
    		else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
    	}
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
		
		// restore our "old" list state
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
    
    /**
     * Saves the scroll position, player state and current track to preferences, and clears the
     * retained-configuration flag.
     */
    @Override
    protected void onPause()
    {
    	LifecycleHelper.onPause(this);
    	super.onPause();
		
		savePlaylistState();
		configurationRetained = false;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    	AudioService service = audioService;
    }
    
    /**
     * Releases everything onStart acquired, sends an expandable playlist to be saved, and drops
     * cached view references so they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();

    	// A save is sent only when the manager is not already saving or expanding.
    	if (playlistExpandable && !Radio97387_PlaylistManager.isSavingOrExpanding(this))
    	{
    		savePlaylist();
    	}
    	
    	// Cancelling ends the cache pass early, since its loop checks isCancelled before each
    	// item.
    	if (cacheSyncTask != null)
    	{
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	if (audioServiceBound)
    	{
	        unbindService(audioServiceConnection); 
	        audioServiceBound = false;
	        audioServiceBinding = false; // just in case
    	}
    	
    	if (audioServiceReceiver != null)
    	{
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	    		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

    	if (playlistManagerReceiver != null)
    	{
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}

    	// Dropping these references makes the next update find the views again; a null
    	// trackTitleView also makes refreshPlaybackState rewrite the title.
    	trackTitleView = null;
		seekBar = null;
		
		// The blink and the one-second poll are started again by onServiceConnected and
		// refreshPlaybackState after the next onStart.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
    	// Also clears a deferred progress request, so a later menu build does not show the
    	// spinner.
    	hideProgress();
    	
    	LifecycleHelper.onStop(this);    	
    }
    
    /**
     * Cancels any track-info fetch, drops the service reference and clears the album art drawables
     * so the view releases them.
     */
    @Override
    protected void onDestroy()
    {
    	LifecycleHelper.onDestroy(this);
    	super.onDestroy();
    	
    	AudioService service = audioService;

    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	pendingTrackInfoItem = null;
    		
    	audioService = null;

    	if (albumArtView != null)
    	{
    		albumArtView.setImageDrawable(null);
    		albumArtView.setBackgroundDrawable(null);
    		albumArtView = null;
    	}
    }
    
    /**
     * Flags that state is being retained across a configuration change; the flag lasts until the
     * next onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	configurationRetained = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Each key written here is read back in onCreate, except listState, which
     * onRestoreInstanceState reads; the key strings must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // remember the item whose track info is being fetched
        if (pendingTrackInfoItem != null)
        {
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while dialog 2 is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }
    
    // Expand the playlist
    private void expandPlaylist()
    {
		// Sends an EXPAND request to the playlist manager with the resource array ids, output file
		// name and save-after flag, and shows the spinner; the expanded playlist comes back
		// through PLAYLIST_EXPANDED.
		Intent intent = new Intent(
			"com.selrinex.Radio97387.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(), 
			Radio97387_PlaylistManager.class
		);

		// Shell playlist holding only folder, load, shuffle, repeat and owner settings, registered
		// with the manager as its current playlist before the service is started.
		Playlist currentPlaylist = new Playlist.PlaylistBuilder(this)
			.setFolder("Radio97387/radio_playlist_464585_378700_97387")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getPlaybackMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (currentPlaylist != null)
		{
			Radio97387_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97387_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97387_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97387_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97387_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			showProgress();
		}
		else
		{
			// When no shell can be built, the existing playlist, if any, is listed again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
    }
        
    // Populate the list using the initialized playlist
    private void populateList(ListView list)
    {
    	// Nothing to do without a list view.
    	if (list == null)
    	{
    		return;
    	}
    	
		// The first call creates the adapter; later calls swap the playlist into the existing
		// adapter so the list keeps its adapter instance.
		if (getListAdapter() == null)
		{
	        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97387));			
		}
		else
		{
			PlaylistAdapter plAdapter = (PlaylistAdapter)getListAdapter();
			if (plAdapter != null)
			{
				plAdapter.setPlaylist(playlist);
			}
		}
		
		// restore saved list state
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Restores the row and pixel offset saved by savePlaylistState, for example index 12 with
		// top -30 puts row 12 thirty pixels above the list top; both default to 0.
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);
			
			getListView().setSelectionFromTop(index, top);
		}
		
		// Track 0 is auto-played at most once per fresh start: when the service is stopped, or
		// paused on a different playlist.
		if (initialLoad && playlist != null && audioService != null)
		{
    		boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    		
			if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
			{
				playTrack(0);
			}
			
			initialLoad = false;
		}		
    }
    
    // Play a specific track
    private void playTrack(int position)
    {
    	// Marks the track current in the playlist before the service is told to play it.
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(position);
    	}
    	
    	// Reads the item through the adapter, so position must be a valid adapter position;
    	// without an item nothing is sent.
    	AudioItem item = (AudioItem)getListAdapter().getItem(position);
    	if (item != null)
    	{
			if (audioService != null)
			{
		    	// The service receives this playlist and autoplay off, then a play command with
		    	// the given track index.
		    	audioService.setPlaylist(playlist);
		    	audioService.syncPlaylist();
		    	audioService.setAutoPlay(false);
		    	
		    	Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    	i.putExtra("com.selrinex.extra.TRACK_INDEX", position);
		    	startService(i);
		    	
				// Nulling the title view makes refreshPlaybackState read the now-playing text
				// again and rewrite the title.
				trackTitleView = null;
				// A play before binding completes starts the service by intent and also binds with
				// that intent; once bound, the views are refreshed right away.
				if (!audioServiceBound)
				{
					audioServiceBinding = true;
					bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackState();
				}
			}
    	}
    }
    
	/**
	 * Maps the tapped row to a playlist index with playlistOffset; negative indexes are ignored.
	 */
	@Override
    protected void onListItemClick(ListView l, View view, int position, long id)    
    {
		int trackIndex = playlistOffset + position;
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, view, position, id);
    }
    
    // Set the audio repeat mode
    private void setRepeatMode(RepeatMode repeatMode, String announcement)
    {
    	// Applies the mode to the service and the playlist, stores its name under REPEAT_MODE for
    	// getRepeatMode, and toasts the announcement when one is given.
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(repeatMode);
    	}
    	    	
    	if (playlist != null)
    	{
    		playlist.setRepeatMode(repeatMode);
    	}
    	
		final SharedPreferences pref = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}			
		}
    	
		if (announcement != null && announcement.length() > 0)
    	{
			showToast(announcement);
    	}
    }
    
    // Set the audio shuffle mode
    private void setShuffleMode(ShuffleMode shuffleMode, String announcement)
    {
    	// Shuffle is set on both this playlist and the service's playlist, which may be different
    	// objects, then stored as PLAYLIST_MODE.
    	if (playlist != null)
    	{
    		playlist.setShuffleMode(shuffleMode);
    	}
    	
    	Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null; 
    	if (playbackPlaylist != null)
    	{
    		playbackPlaylist.setShuffleMode(shuffleMode);
    	}
    	
		final SharedPreferences pref = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}			
		}
		
		if (announcement != null && announcement.length() > 0)
    	{
			showToast(announcement);
    	}
    }
    
    private ShuffleMode getPlaybackMode()
    {
    	// Priority: this playlist's mode, then the service's mode, then SEQUENTIAL when neither
    	// exists.
    	Playlist.ShuffleMode ret = null;
    	
    	if (ret == null)
    	{
    		if (playlist != null)
    		{
        		ret = playlist.getShuffleMode();
    		}
    		else if (audioService != null)
    		{
        		ret = audioService.getShuffleMode();
    		}
    		else
    		{
    			ret = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return ret;
    }
    
    // The repeat mode that setRepeatMode saved, OFF when none is.
    private RepeatMode getRepeatMode()
    {
    	// valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant;
    	// setRepeatMode writes it with name(), so stored values round-trip.
    	return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
    		.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    
	/**
	 * Saves the first visible row and its top offset, plus the playlist's player state name and
	 * current index when a playlist exists, into this activity's private preferences.
	 */
	private void savePlaylistState()
	{
    	int listIndex = getListView().getFirstVisiblePosition();
    	View v = getListView().getChildAt(0);
    	// An empty list has no child, so the offset defaults to 0.
    	int listTop = v == null ? 0 : v.getTop();
		
		// save the list index and top row
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				// save the playlist state and current track
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}			
		}
	}
    
    /**
     * Builds the radio menu and then the shared default menu; the share action and the refresh
     * item are removed unless their flags allow them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
		        ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
		        if (provider != null)
		        {
			        // The share intent is built from the current track when the menu is created,
			        // not when the action is used.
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
        
        // When the refresh item stays, a spinner requested before the menu existed is shown now.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady)
        	{
        		showProgress();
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
    	// Items not handled here fall through to ThemeHelper.handleOptionsItem and then the
    	// superclass; the shuffle cases leave handled false, so they are passed on as well.
    	boolean handled = false;
    	
    	switch (item.getItemId())
    	{
    		case R.id.stop:
    			if (audioService != null)
    			{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    			}
    			handled = true;
    			break;

    		// Saves the list position, then asks the manager to rebuild the playlist; the spinner
    		// runs until the result broadcast.
    		case R.id.refresh:
    			savePlaylistState();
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
				
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
    		default: 
    			break;
    	}
    	
		// Short-circuit order: a handled item never reaches ThemeHelper or the superclass.
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
    
    /**
     * True when the service is bound, a playlist exists and the service holds the same playlist by
     * isSamePlaylist rather than by reference; most updates driven by the service are gated on it.
     */
    private boolean isPlaylistActive()
    {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each item carries the list position as its item id and the action as its group id, so
     * onContextItemSelected can recover both; nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateContextMenu(
    	ContextMenu menu, 
    	View v, 
    	ContextMenu.ContextMenuInfo menuInfo
    )
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	
    	int trackIndex = info.position + playlistOffset;
    	if (playlist != null && playlist.isValidIndex(trackIndex))
    	{
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null)
    		{
        		menu.setHeaderTitle(item.getTitle());
        		// Group 6 opens the track-info dialog; it is offered only when the row has an
        		// item.
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
    		// The ringtone entry also needs phone service; the notification and alarm entries do
    		// not.
    		if (ringtoneEnabled && hasPhoneService())
    		{
        		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
    		}
    		
    		if (notificationSoundEnabled)
    		{
        		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		
    		if (alarmSoundEnabled)
    		{
        		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		
    		if (shareEnabled)
    		{
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }
    
	/**
	 * Contents of track-info dialog 2, filled by the fetch listeners and saved across recreation;
	 * an empty or null field hides its heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    
    /**
     * The group id selects the action and the item id is the list position; each recognised group
     * marks the item handled, while unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	boolean handled = false;
    	
    	int id = item.getItemId();
    	if (id != -1)
    	{
			// Converted back to a playlist index with the same offset used when the menu was
			// built.
			int position = playlistOffset + id;
			
    		switch (item.getGroupId())
    		{
    			case 1:
    				if (ringtoneEnabled)
    				{
    					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
    				}
    				break;

    			case 2:
    				if (notificationSoundEnabled)
    				{
    					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    				}
    				break;

    			case 3:
    				if (alarmSoundEnabled)
    				{
       					setRingtone(position, RingtoneManager.TYPE_ALARM);
    				}
    				break;

    			// Share builds plain text from describeTrack, falls back to listening_to with the
    			// app name, and starts an ACTION_SEND intent; a missing playlist or item shows a
    			// toast instead.
    			case 4:
    				if (shareEnabled)
    				{
    					Intent intent = null;
    		    		if (playlist != null)
    			    	{
    		    			AudioItem selectedItem = playlist.getItem(position);
    						if (selectedItem != null)
    						{
    							String description = describeTrack(selectedItem);
    							if (description.length() == 0)
    							{
    								String quotedText = ThemeHelper.getAppName(this, themeId); 
    								description = getString(R.string.listening_to, quotedText);
    							}

    							intent = new Intent(android.content.Intent.ACTION_SEND); 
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
    				
        		// Track info: stores the item and shows progress dialog 3, whose onPrepareDialog
        		// starts the fetch.
        		case 6:
       				if (playlist != null)
       				{
       					AudioItem selectedItem = playlist.getItem(position);
       					if (selectedItem != null)
       					{
       						selectedItem.getType().isLiveStream();
       						
       						pendingTrackInfoItem = selectedItem;
       						showDialog(3);
       					}
       				}
        			break;
    				
    			// Download with autoplay for cacheable, non-live items, called directly on the
    			// bound cache service or sent as a DOWNLOAD intent when it is not bound; group 12
    			// does the same without autoplay.
    			case 11:
    				if (playlist != null)
    				{
    					AudioItem selectedItem = playlist.getItem(position);
    					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream())
    					{
    						if (audioCacheService != null)
    						{
    				    		audioCacheService.downloadItem(selectedItem.getUri(), false, true);
    						}
    						else
    						{
	    						Intent i = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    						i.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
	    						i.putExtra("com.selrinex.extra.AUTOPLAY", true);
	    						startService(i);
    						}
    					}
    				}
    				break;
    				
    			case 12:
    				if (playlist != null)
    				{
    					AudioItem selectedItem = playlist.getItem(position);
    					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream())
    					{
    						if (audioCacheService != null)
    						{
    				    		audioCacheService.downloadItem(selectedItem.getUri(), false, false);
    						}
    						else
    						{
	    						Intent i = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    						i.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
	    						i.putExtra("com.selrinex.extra.AUTOPLAY", false);
	    						startService(i);
    						}
    					}
    				}
    				break;
    				
    			// Cancelling a download needs the bound cache service; without it nothing happens.
    			case 13:
    				if (playlist != null && audioCacheService != null)
    				{
    					AudioItem selectedItem = playlist.getItem(position);
    					if (selectedItem != null)
    					{
    						audioCacheService.cancelDownload(selectedItem.getUri());
    					}
    				}
        			break;
        			
    			// Groups 14 and 15 both play the track at this position.
    			case 14:
    				playTrack(position);
    				break;
    				
    			case 15:
    				playTrack(position);
    				break;
    				
    			// Pause, like stop in group 17, is sent only when this track is the service's
    			// current track in the active playlist.
    			case 16:
    				if (audioService != null)
    				{
    					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    					{
	    					audioService.syncPlaylist();
	    					audioService.setAutoPlay(false);
	
	    					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
    					}    					
    				}
					break;
				
    			case 17:
    				if (audioService != null)
    				{
    					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
    					{
	    					audioService.syncPlaylist();
	    					audioService.setAutoPlay(false);

	    					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
    					}
    				}
					break;
									
    			// Reset: the service position is reset only for the current track of the active
    			// playlist, and the cached byte count is set to 0 when the cache service is bound;
    			// the list redraws only if something changed.
    			case 18:
					if (audioService != null && playlist != null)
					{
						boolean cacheUpdated;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
					    	audioService.syncPlaylist();
					    	audioService.setAutoPlay(false);
					    	audioService.resetPosition();
							if (audioCacheService != null)
							{
					    		audioCacheService.setBytes(playlist.getUri(position), 0);
							}
							cacheUpdated = true;
						}
						else if (audioCacheService != null)
						{
				    		audioCacheService.setBytes(playlist.getUri(position), 0);
							cacheUpdated = true;
						}
						else
						{
							cacheUpdated = false;
						}
						
						if (cacheUpdated)
						{
			       			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			       			if (adapter != null)
			       			{
			       				adapter.notifyDataSetChanged();
							}
						}
					}
    				break;
        			
    			// Deletes a cached item directly or through a DELETE intent, like the download
    			// cases.
    			case 19:
    				if (playlist != null)
    				{
    					AudioItem selectedItem = playlist.getItem(position);
    					if (selectedItem != null)
    					{
    						if (audioCacheService != null)
    						{
    				    		audioCacheService.deleteItem(selectedItem.getUri());
    						}
    						else
    						{
	    						Intent i = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    						i.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
	    						
	    						startService(i);
    						}
    					}
    				}
    				break;
    				
    			default:
    				return super.onContextItemSelected(item);
    		}
    		
    		handled = true;
    	}
    	else
    	{
    		return super.onContextItemSelected(item);
    	}
    	
    	return handled;
    }
    
    /**
     * Dialog ids: 0 comes from DialogFactory, 2 is the track-info view with OK, 3 is the progress
     * shown while fetching, and other ids go to the superclass. The Activity caches created
     * dialogs, so per-show content is set in onPrepareDialog.
     */
    @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
		        // The inflated view is kept in trackInfoView so onPrepareDialog and
		        // onSaveInstanceState can reach its children.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		        dialog = new AlertDialog.Builder(this)
		        	.setTitle(R.string.track_info_dialog_title)
		        	.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// OK and cancel both clear showingTrackInfo, so onPrepareDialog
								// and the saved state no longer treat the dialog as showing.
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
				
			case 3:	// indeterminate progress
				dialog = new ProgressDialog(this);

				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes dialog 3 so the
				// next showDialog(3) creates it anew; with no task running, the cancel does
				// nothing further.
				pd.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
				
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
    
    /**
     * Dialog 2 is refreshed from the trackInfo fields each time it is shown; preparing dialog 3
     * starts the fetch for pendingTrackInfoItem, and its listener later swaps dialog 3 for dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2)
    	{
    		// Views are written only while showingTrackInfo is set and the view has been inflated.
    		if (showingTrackInfo && trackInfoView != null)
        	{
        		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null)
        		{
        			// An empty or null title shows the track_has_no_title string instead.
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
        			{
        				titleText.setText(trackInfoTitle);        				
        			}
        			else
        			{
        				titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		// Artist, album, year, stream status and description follow one rule: a non-empty
        		// value shows its heading, divider and text, and an empty or null value hides all
        		// three with GONE.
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
        			
        			if (artistText != null)
        			{
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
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
        			
        			if (artistText != null)
        			{
        				artistText.setVisibility(View.GONE);
        			}
        		}

        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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

        			if (albumText != null)
        			{
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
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
        			
        			if (albumText != null)
        			{
        				albumText.setVisibility(View.GONE);
        			}
        		}

        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
        			
        			if (yearText != null)
        			{
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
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
            		
            		if (yearText != null)
        			{
        				yearText.setVisibility(View.GONE);
        			}
        		}

        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
        			
        			if (shoutcastText != null)
        			{
        				shoutcastText.setText(trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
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
        			
        			if (shoutcastText != null)
        			{
        				shoutcastText.setVisibility(View.GONE);
        			}
        		}

        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
        			
        			if (descriptionText != null)
        			{
        				descriptionText.setText(trackInfoDescription);
        				descriptionText.setVisibility(View.VISIBLE);
        				
        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null)
            	        {
            				// Posted so scrollTo runs after the dialog has laid out its content.
            				scrollView.post
            				(
            					new Runnable()
            					{
									@Override
									public void run()
									{   
										scrollView.scrollTo(0, trackInfoScrollY);
									}
                                }
            				);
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
        			
        			if (descriptionText != null)
        			{
        				descriptionText.setVisibility(View.GONE);
        			}
        		}
        	}
    	}
    	else if (id == 3 && pendingTrackInfoItem != null)
    	{
			// The fetch path depends on the item: live streams query stream metadata, assets are
			// read from the app assets, and anything else is fetched from its uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item.getType().isLiveStream())
			{
				pendingTrackInfoItem = item;

				MetadataTask.MetadataListener metadataListener =  
					new MetadataTask.MetadataListener()
					{
						@Override
						public void onMetadata(ShoutcastInfo metadata)
						{
							// Removes the progress dialog, so it is recreated next time, before
							// the info dialog is shown.
							removeDialog(3);
							pendingTrackInfoItem = null;
							// metadata is compared by reference with ShoutcastInfo.empty(); both
							// branches lead to dialog 2 and differ only in the title and status
							// text.
							if (metadata != null && metadata != ShoutcastInfo.empty())
							{
								String NL = System.getProperty("line.separator");

								if (metadata.getSongTitle().length() > 0)
								{
									// The song title goes below the station title after two line
									// separators, for example the station, a blank line, then the
									// song.
									trackInfoTitle = item.getTitle() + NL + NL + metadata.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.getTitle();
								}
								
								// Status text is five lines: online or offline, where any non-zero
								// status counts as online, then current and unique listeners,
								// peak, maximum and bitrate.
								trackInfoShoutcast = 
									(
										metadata.getStatus() != 0 ? 
											getString(R.string.metadata_status_online) : 
											getString(R.string.metadata_status_offline)
									) + NL + 
									getString(
										R.string.metadata_current_listeners, 
										metadata.getCurrentListeners(), 
										metadata.getUniqueListeners()
									) + NL + 
									getString(
										R.string.metadata_peak_listeners, 
										metadata.getPeakListeners()
									) + NL +
									getString(
										R.string.metadata_max_listeners, 
										metadata.getMaxListeners()
									) + NL + 
									getString(
										R.string.metadata_bitrate,
										metadata.getBitrate()
									)
								;
							}
							else
							{
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = ""; 
							}

							// Live streams get no artist, album or year, so those sections are
							// hidden; the description comes from the playlist item.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							
							trackInfoTask = null;
							showDialog(2);
						}
					}
				;
				
				MetadataTask task = new MetadataTask(metadataListener);
				trackInfoTask = task;
				// The task is kept in trackInfoTask so cancelling dialog 3 can stop it.
				task.execute(new String[] { item.getUri() });
			}
			else
			{
				pendingTrackInfoItem = item;
				
				TrackInfoListener trackInfoListener =  
					new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							removeDialog(3);
							pendingTrackInfoItem = null;
							trackInfoTitle = item.getTitle();
							// A null result still shows the dialog, with only the title and
							// description.
							if (metadata != null)
							{
								trackInfoArtist = metadata.getArtist();
								trackInfoAlbum = metadata.getAlbum();
								trackInfoYear = metadata.getYear();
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
							showDialog(2);
						}
					}
				;
				
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetTask;
					try
					{
						String assetFilename = item.getUri();
						// The asset path is folder + "/" + uri, using the default folder when
						// there is no playlist; for example folder F and uri a.mp3 open F/a.mp3,
						// and an empty folder leaves the uri as it is.
						String contentFolder = playlist != null ? playlist.getFolder() : "Radio97387/radio_playlist_464585_378700_97387";
						if (contentFolder != null && !"".equals(contentFolder))
						{
							assetFilename = contentFolder + "/" + assetFilename;
						}
						
						// openFd throws IOException for an asset it cannot open, such as a missing
						// or compressed entry.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
					}
					catch (IOException e)
					{
						// On failure the fields are cleared and the switch to dialog 2 is posted,
						// so the dialog still appears with only the title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										pendingTrackInfoItem = null;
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
								}
							);
						}
					}
				}
				else
				{
					// Items that are neither live nor assets are fetched from their uri by
					// RemoteTrackInfoTask.
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				}
			}
		}
		else if (id == 3)
		{
			// With no pending item, dialog 3 is removed again through a posted runnable and an
			// error toast is shown.
			if (handler != null)
			{
				handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Radio97387.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					}
				);
			}
		}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a device without the
     * service object counts as having phone service.
     */
    private boolean hasPhoneService()
    {
    	boolean ret = false;
    	
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			ret = true;
		}
		else
		{
			int nPhoneType = telephonyManager.getPhoneType(); 
			ret = 
				nPhoneType == TelephonyManager.PHONE_TYPE_NONE 
					? false 
					: true
			;
		}
    	
    	return ret;
    }
    
    // Set the ringtone, notification sound, or alarm sound
    // to a specific track
    private void setRingtone(int position, int type)
    {
		// Requires mounted external storage, a playlist, a valid index and a non-live item, and a
		// ringtone also needs phone service; each failure shows a toast, otherwise
		// SetRingtoneService receives the item, folder and type.
		final String state = Environment.getExternalStorageState(); 
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
    		if (playlist != null)
    		{
    			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    			if (item != null)
    			{
    				if (item.getType().isLiveStream())
    				{
    					Toast.makeText(
    						this, 
    						getString(
    							R.string.unable_to_set_live_stream,
    							getRingtoneTypeName(type)
    						),
    						Toast.LENGTH_LONG
    					).show();
    				}
    				else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
    				{
    					Toast.makeText(
    						this, 
    						R.string.unable_to_set_ringtone_on_wifi, 
    						Toast.LENGTH_LONG
   					).show();
    				}
    				else
    				{
	    				Intent intent = new Intent(this, SetRingtoneService.class);
	    				intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
	    				intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	    				intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
	    				startService(intent);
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
			Toast.makeText(
				this, 
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)
				),
				Toast.LENGTH_LONG
			).show();
		}
    }
    
    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String getRingtoneTypeName(int nType)
    {
    	String typeName = null;
    	
    	switch (nType)
    	{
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
				throw new IllegalArgumentException("Invalid type: " + nType);
    	}
    	
    	return typeName;
    }
    
    /**
     * Prefers what the service is actually playing: the now-playing text wrapped in listening_to,
     * plus the track uri when shareable. Without an active service it describes the playlist's
     * current track, and an empty result falls back to listening_to with the app name.
     */
    private Intent createShareIntent()
    {
		String description = "";
		if (audioService != null && audioService.isActive())
		{
			String track = audioService.getNowPlayingText();
			if (track != null && track.length() > 0)
			{
				// The no_track placeholder is not shared; if it is the only text and the uri is
				// not shareable, the app-name fallback is used.
				if (!track.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, track);
				}
			}
			
			AudioItem currentTrack = audioService.getCurrentItem();
			if (currentTrack != null && currentTrack.hasShareableUri())
			{
				if (description.length() > 0)
				{
					// With both parts present they are joined by a single space: text, space, uri.
					description += " " + currentTrack.getUri();
				}
				else
				{
					description = currentTrack.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			description = describeTrack(playlist.getCurrentItem());
		}
		
		if (description.length() == 0)
		{
			String quotedText = ThemeHelper.getAppName(this, themeId); 
			description = getString(R.string.listening_to, quotedText);
		}
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
		intent.setType("text/plain"); 
		intent.putExtra(Intent.EXTRA_TEXT, description);
		
		return intent;
    }
    
    /**
     * Builds title (album, artist, year) from only the present parts, comma separated, then a
     * space and the uri when shareable; without a title the uri alone is used. The result is
     * always wrapped in listening_to; for example title Song, artist A, year 1999 and no album
     * give Song (A, 1999).
     */
    private String describeTrack(AudioItem audioItem)
    {
		String description = "";
		if (audioItem != null)
		{
			String track;
			
			track = audioItem.getTitle();
			if (track != null && track.length() > 0)
			{
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				description = track;
				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";
					
					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
						{
							description += ", " + artist;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				
				if (audioItem.hasShareableUri())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += audioItem.getUri();
				}
			}
			else
			{
				track = audioItem.getUri();
				if (track != null && track.length() > 0)
				{
					description = audioItem.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, description);
    }
    
	/**
	 * Play, pause and stop go to the service as intents; prev and next go to the service only when
	 * this playlist is active, and otherwise they just move the playlist's current index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
		    	if (audioService != null)
		    	{
			    	audioService.setPlaylist(playlist);
			    	audioService.syncPlaylist();
		    		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    	// Plays the playlist's current index, or 0 when there is no playlist.
			    	i.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    	i.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(i);
		    	}				
			}
			else if (id == R.id.pause)
			{
		    	if (audioService != null)
		    	{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    	}
			}
			else if (id == R.id.stop)
			{
		    	if (audioService != null)
		    	{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
		       			BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);

		       			BaseAdapter adapter = (BaseAdapter)getListAdapter();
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
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
				// with a toast.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
	    		{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		}
	    		else
	    		{
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
			}
			else if (id == R.id.indicator_repeat_box)
			{
		    	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode
		    	// rather than the playlist's.
		    	RepeatMode repeatMode = getRepeatMode();
		    	
		    	switch (repeatMode)
		    	{
		    		case OFF:
		    			setRepeatMode(
		    				RepeatMode.ONE_TRACK,  
		    				getString(R.string.repeating_current_song)
		    			);
		    			break;
		    			
		    		case ONE_TRACK:
		    			setRepeatMode(
		    				RepeatMode.ALL_TRACKS,
		    				getString(R.string.repeating_all_songs)
		    			);
		    			break;
		    			
		    		case ALL_TRACKS:
		    			setRepeatMode(
		    				RepeatMode.OFF, 
		    				getString(R.string.repeat_is_off)
		    			);
		    			break;
		    			
		    		default:
		    			break;
		    	}						
			}
		}
	}
	
	/**
	 * Replaces the refresh item with the indeterminate progress view, or records the request in
	 * startProgressWhenReady when the menu is not built yet.
	 */
	private void showProgress()
    {
    	if (refreshMenuItem != null)
    	{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
    	}
    	else
    	{
    		startProgressWhenReady = true;
    	}
    }
    
	/**
	 * Restores the refresh item's normal view and drops any deferred request.
	 */
	private void hideProgress()
    {
    	if (refreshMenuItem != null)
    	{
			refreshMenuItem.setActionView(null);
    	}
    	
        startProgressWhenReady = false;
    }
	
	/**
	 * Brings the title, time, play/pause buttons and the one-second poll into line with the
	 * service; does nothing unless this playlist is the active one.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null && isPlaylistActive()) 
		{
			boolean isPlaying = isPlaylistActive() && audioService.isActive();
			if (isPlaying)
			{
				// The title is rewritten only when the title view reference was dropped, as after
				// onStop or playTrack.
				if (trackTitleView == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				
				int progress = audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted position.
				if (progress != -1)
				{
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					setTimeText("0:00");
				}
				
				// Removing first keeps a single pending poll, so repeated refreshes do not stack
				// updates.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			
			// The buttons follow isPlaying, which updatePlayButtons combines with
			// isPlaylistActive.
			boolean isStarting = audioService.isPlaying();
			updatePlayButtons(isStarting);
		}		
	}
	
	/**
	 * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent(
			"com.selrinex.Radio97387.PlaylistManager.action.LOAD", 
			null, 
			this, 
			Radio97387_PlaylistManager.class
		);
		i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		i.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);    		
	}

	/**
	 * Hands the current playlist to the manager through setCurrentPlaylist before starting the
	 * SAVE request, since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent(
			"com.selrinex.Radio97387.PlaylistManager.action.SAVE", 
			null, 
			this, 
			Radio97387_PlaylistManager.class
		);
		i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
		Radio97387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);    		
	}

	// Carry the service's current track and state over to the new playlist
	// and hand the new playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service and a new playlist; when the service has no
		// playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.resetSeed();
				// If the service's playlist isEqualTo this.playlist, the index is left alone and
				// only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing some other playlist keeps it, and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current; otherwise that item is searched for in the new
					// playlist, first as an item, then by uri.
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							newIndex = newPlaylist.indexOf(serviceItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Shows pause and hides play while playing, and the reverse otherwise; playing counts only
	 * when this playlist is active, so another playlist playing leaves the play button shown.
	 */
	private void updatePlayButtons(boolean playing)
	{
		playing = playing && isPlaylistActive(); 
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			if (playing)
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
	 * Reuses one Toast and updates its text, so repeated announcements do not each create a new
	 * toast; null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Runs once a second while the service reports playing: it updates the seek bar and time, then
	 * re-posts itself on the seek bar if present, or else on the time view, and stops re-posting
	 * when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int progress;
				if (seekBar != null)
				{
					progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));						
					}
	    	 		else
	    	 		{
	    	 			seekBar.setProgress(progress);
						setTimeText("0:00");						
	    	 		}
	    	 	
					if (audioService.isPlaying())
			 		{
						seekBar.postDelayed(progressUpdater, 1000);
			 		}
				}
				else
				{
					progress = audioService.getPosition();
					if (progress != -1)
					{
						setTimeText(TimeFormatter.format(progress));						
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
	
	/**
	 * Looks up the time view lazily, so it works after onStop; without the view the text is
	 * dropped.
	 */
	private void setTimeText(String value)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(value);
		}
	}
	/**
	 * Records the text in statusText even when the title view cannot be found, so it survives into
	 * the saved state.
	 */
	private void setTrackTitle(String title)
	{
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
	
	/**
	 * Registered in onStart; every broadcast is ignored unless this playlist is the service's
	 * active one.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				return;
			}
			else if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				// valueOf expects the STATE extra to name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state)
				{
					// Preparing shows pause and the new title, stops any blink, and resets the
					// seek bar and time to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
						
					// Playing restarts the one-second poll through refreshPlaybackState.
					case Playing:
						refreshPlaybackState();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					// Stopped resets the seek bar and time, shows play and stops the blink.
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
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it is not the no_track text, so the
						// placeholder stays after a stop.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
    	 		
					default:
						break;
				}
				
				// Every state change redraws the rows so they reflect the new state.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
	 			if (adapter != null)
	 			{
	 				adapter.notifyDataSetChanged();
	 			}
			}
			else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track string; non-empty text arriving while the
				// service is stopped blanks the title unless the title currently shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					// The position extra defaults to 0 when missing.
					int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);

					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.selrinex.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title.
				String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Player type, re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * On connect it stores the service, refreshes the views, resumes the blink if paused, and
	 * reconciles playlists: a matching service playlist replaces this one, and a null or empty one
	 * receives this one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).getService();
			audioServiceBound = true;
			
			refreshPlaybackState();
			
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance means index and state changes made through
					// the service are seen by the adapter's playlist too.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						
						// Update the adapter with the service playlist
			   			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			   			if (adapter != null)
			   			{
			   				adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Only a null or empty service playlist is replaced; a non-empty one that does
					// not match is left alone.
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				
				// Only the first connection after a fresh start may play track 0, under the same
				// rule as populateList. The flag is cleared so a rebind in a later onStart does not
				// restart playback.
				if (initialLoad)
				{
					boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist))
					{
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheServiceBound = true;
			audioCacheService.requestItem("Radio97387_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	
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
	
	/**
	 * Takes the playlist the manager produced, applies the stored repeat mode and the current
	 * shuffle mode, syncs it with the service and lists it. LOADED also saves it back and
	 * refreshes the playback views, NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
        		// Computed before the playlist field is replaced: the new playlist is activated
        		// when the service has none or holds the previous one.
        		boolean activatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		
				RepeatMode repeatMode = getRepeatMode();
        		// Also read before replacement, so the shuffle mode of the previous playlist
        		// carries over.
        		ShuffleMode shuffleMode = getPlaybackMode();

				Playlist currentPlaylist = Radio97387_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Maps the service's current track and state into the new playlist before it
					// is listed.
					syncServicePlaylist(playlist);
					
    				populateList(getListView());
		    		// The loaded playlist is saved back to the file after listing.
		    		savePlaylist();

					if (activatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					
					refreshPlaybackState();

					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
        		boolean activatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
        		ShuffleMode shuffleMode = getPlaybackMode();

				Playlist currentPlaylist = Radio97387_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);

    				populateList(getListView());

					if (activatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// Hidden whether or not a playlist arrived.
				hideProgress();
			}
			else if ("com.selrinex.Radio97387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.selrinex.Radio97387.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
	        	if (statusString != null)
	        	{
	        		// valueOf expects the STATUS extra to name a PlaylistStatus; only
	        		// ERROR_EXPANDING changes the screen.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	        		
		        	switch (status)
		        	{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio97387 activity;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
    
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Cache pass in flight; onStop cancels it and nulls the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Background pass over the playlist that reconciles cache entries with files and playback: it
	 * clears the saved flag of complete items whose file is gone, starts queued downloads when
	 * auto-download is on, and sets playing, streaming or paused states. It reaches the activity
	 * through its activity field and returns whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio97387 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean updatePlaylist = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
				if (activity.audioService != null)
				{
					// The current track is tracked only when this playlist is the one the service
					// plays; otherwise AudioItem.empty() stands in for the service's item.
					boolean activatePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = activatePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;	
						}
						else
						{
							AudioItem item = activity.playlist.getItem(i);
							if (item != null)
							{
								String url = item.getUri();
								boolean isCurrent = item.isSameAs(currentTrack);
								if (activity.audioCacheService.hasItem(url))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(url);
			    	
									// Clear the cached flag when the cached file is missing
									if (cacheItem.isComplete())
									{
										// With caching disabled or no uri, fileExists is false and
										// the item is marked unsaved.
										boolean fileExists = 
												cacheEnabled &&
											   	activity.audioCacheService != null && 
											   	url != null && 
											   	url.length() > 0 &&
											   	new File(activity.audioCacheService.getFilePath(url)).exists()
										;
										if (!fileExists)
										{
											activity.audioCacheService.setSaved(url, false);
											updatePlaylist = true;
										}
									}
									
									CacheState state = cacheItem.getState();
									
									// Queued items are downloaded without autoplay, skipping
									// non-cacheable and live items.
									if (autoDownloadEnabled && state == CacheState.QUEUED)
									{
										if (item.isCacheable() && !item.getType().isLiveStream())
										{
											activity.audioCacheService.downloadItem(item.getUri(), false, false);
										}
									}
									else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
									{
										// A PLAYING or STREAMING mark on anything but the
										// service's current track is reset to STOPPED.
										if (!activatePlaylist || !isCurrent)
										{
											activity.audioCacheService.setState(url, CacheState.STOPPED);
											updatePlaylist = true;
										}
									}
								}
								
								// The current track's cache state follows the service: STREAMING
								// or PLAYING while playing, PAUSED while paused; a stopped service
								// leaves it unchanged.
								if (activatePlaylist && isCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.audioCacheService.setState(url, CacheState.STREAMING);
											updatePlaylist = true;	
										}
										else
										{
											activity.audioCacheService.setState(url, CacheState.PLAYING);
											updatePlaylist = true;	
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setState(url, CacheState.PAUSED);
										updatePlaylist = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the missing-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;	
						}
						else
						{
							AudioItem item = activity.playlist.getItem(i);
							if (item != null)
							{
								String url = item.getUri();
								if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).isComplete())
								{
									// Clear the cached flag when the cached file is missing
									boolean fileExists = 
											cacheEnabled &&
											activity.audioCacheService != null && 
											url != null && 
											url.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(url)).exists()
									;
									if (!fileExists)
									{
										activity.audioCacheService.setSaved(url, false);
										updatePlaylist = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService; 
				}
				updatePlaylist = false;
			}
			
			// The result tells whether any entry changed; onPostExecute redraws the list only
			// then, and not after cancellation.
			return new Boolean(updatePlaylist);
		}
		
		@Override
	    protected final void onPostExecute(Object value)
	    {
		 	if (!isCancelled())
		 	{
		 		boolean update = ((Boolean)value).booleanValue();
		 		if (update)
		 		{
		 			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
		 			if (adapter != null)
		 			{
		 				adapter.notifyDataSetChanged();
		 			}
		 		}
		 	}
	    }
		
		@Override
		protected final void onCancelled()
	    {
	    }
	}
}
