/*
 * Shows a radio playlist as a list and controls playback through a bound AudioService, mostly by
 * sending it action intents. Playlists are either built from resource arrays or, when expandable,
 * requested from Radio97409_PlaylistManager through LOAD, EXPAND and SAVE intents. The manager
 * answers with broadcasts that PlaylistManagerReceiver handles by replacing the playlist field,
 * merging it into the service and rebinding the list. Playback state comes back through
 * AudioServiceReceiver broadcasts and a one-second positionUpdater, and both act only while the
 * service holds this screen's playlist. onStart binds the service and registers the receivers, and
 * onStop releases them, so the service and receiver fields are live only between those two calls.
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

public class Radio97409 extends SherlockListActivity implements View.OnClickListener {
   /** Requests a playlist refresh if the cached copy is more than a day old */
   private static final long DEFAULT_CACHE_AGE_LIMIT = 1000 * 60 * 60 * 24;
   /** The name of the local copy of the full expanded playlist */
   private static final String PLAYLIST_FILENAME = "Radio97409_playlist.json";
   /** The name of the local cache file */
   public static final String CACHE_FILENAME = "Radio97409_cache.dat";
   /** The playlist's reference name for shared storage */
   private static final String PLAYLIST_NAME = "Radio97409/radio_playlist_464585_378700_97409";
   

   private static boolean enabledByDefault = true;
   /** Used to get the style to apply for the current theme */
   private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
   
   /** The current theme */
   int themeId = -1;
   
   /** The action bar's refresh button */
   private MenuItem refreshMenuItem;
   /** Indicates if progress should start showing as soon as the refresh button is created */
   private boolean startProgressWhenReady;
   /** Indicates if the playlist can be refreshed from a server */
   private boolean playlistExpandable;
   /** Indicates whether we should be showing a refresh action button */
   private boolean needRefreshAction;
   /** The receiver for playlist manager broadcast messages */
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /** The model holding a list of url's for stream playback */
   private Playlist playlist;
   private PlayerType playerType = PlayerType.STREAM;
   
   /** Indicates if ringtone functions are enabled */
   private boolean ringtoneEnabled = false;
   /** Indicates if notification sound functions are enabled */
   private boolean notificationSoundEnabled = false;
   /** Indicates if alarm sound functions are enabled */
   private boolean alarmSoundEnabled = false;
   /** Indicates if share functions are enabled */
   private boolean shareEnabled = true;
   private CacheLoadTask pendingCacheCheck;
   /** Indicates if share functions are available */
   private boolean shareMenuEnabled = false;
   
   /** A reference to the index of the first item in the playlist on this page */
   private int playlistOffset;
   /** The toast for displaying messages to the user */
   private Toast toast = null;

   /** Used to update the playlist when the audio service is bound */
   private boolean initialStart;
   
   // Flags used during configuation changes
   /** Saves the screen's scroll state */
   private Parcelable savedListState;
   /** Indicates if a screen configuration change is in progress */
   private boolean retainingConfig;
   
   // Constants used by createDialog, removeDialog, etc...
   private static final int ABOUT_DIALOG = 0;
   /**
    * These ids go to showDialog and removeDialog. onCreateDialog builds the dialog for each id
    * once, and onPrepareDialog refills it every time it is shown.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int WAIT_FOR_TRACK_INFO_DIALOG = 3;
   
   // Context menu groups
   private static final int SET_RINGTONE = 1;
   private static final int SET_NOTIFICATION_SOUND = 2;
   private static final int SET_ALARM_SOUND = 3;
   private static final int SHARE_TRACK = 4;
   /**
    * Each of these constants is a context menu group id. The item id of the same entry holds the
    * raw list row, so onContextItemSelected switches on the group and adds playlistOffset to the
    * item id to find the track.
    */
   private static final int TRACK_DETAILS = 6;
   private static final int DOWNLOAD_AND_PLAY = 11;
   private static final int DOWNLOAD = 12;
   private static final int CANCEL_DOWNLOAD = 13;
   private static final int PLAY_TRACK = 14;
   private static final int PLAY_NOW = 15;
   private static final int PAUSE_TRACK = 16;
   private static final int STOP_TRACK = 17;
   private static final int RESET_TRACK = 18;
   private static final int REMOVE_FROM_CACHE = 19;

   /** The current playback status message */
   private String statusText;
   
   /** The current position SeekBar */
   private SeekBar seekBar;
   /** The current track title */
   private TextView trackTitleView;
   /** The current playback position */
   private TextView currentTimeView;
   
   /** The album artwork view */
   private ImageView albumArtView;
   
   /** The play button */
   private ImageButton playButton;
   /** The pause button */
   private ImageButton pauseButton;
   /** The stop button */
   private ImageButton stopButton;
   
   /** A reference to this class's playback service */
   private AudioService audioService;
   /** A reference to this class's cache service */
   private AudioCacheService cacheService;

   /** Flags whether the audio service is bound */
   private boolean audioBound = false;
   /** Flags whether binding is in progress */
   private boolean bindPending = false;
   
   /** Indicates if the cache service is bound */
   private boolean cacheBound;
   
   /** The receiver for audio player broadcasts */
   private AudioServiceReceiver audioServiceReceiver;
   
   /** The receiver for set ringtone status broadcasts */
   private SetRingtoneReceiver ringtoneReceiver;
   
   // Used to show/hide time
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
   				@Override
   				public void run() {
   					// Each tick applies the current flag and then flips it. Because the flag
   					// starts false, the first tick after construction hides the time, the next
   					// shows it, and so on. The tick does nothing until the time view has been
   					// looked up.
   					if (currentTimeView != null) {
   						if (titleBlinkVisible)
   							currentTimeView.setVisibility(View.VISIBLE);
   						else
   							currentTimeView.setVisibility(View.INVISIBLE);
   						
   						titleBlinkVisible = !titleBlinkVisible;
   					}
   				}
   });
   /** Toggles the visibility of the time indicator when paused */
   private boolean titleBlinkVisible = false;
   
   /**
    * The handler is created while the activity is constructed on the main thread, so runnables
    * posted to it run there. onPrepareDialog uses it to swap dialogs after the current prepare
    * call has returned.
    */
   private final Handler handler = new Handler();
   /**
    * Holds the display rotation read at the end of onCreate, and -1 before that.
    */
   private int lastRotation = -1;
   /**
    * The current track title
    */
   String trackInfoTitle;
   /**
    * The current track album name
    */
   String trackInfoAlbum;
   /**
    * The current track artist name
    */
   String trackInfoArtist;
   /**
    * The current track year value
    */
   String trackInfoYear;
   /**
    * The Shoutcast metadata (if any)
    */
   String trackInfoShoutcast;
   /**
    * A description for the current track
    */
   String trackInfoDescription;
   /**
    * The scroll y position for the track info panel
    */
   int trackInfoScrollY;
   
   /** The view displaying track info */
   private View trackInfoView;
   
   /** Used to get track info for the track info dialog */
   TrackInfoTask trackInfoTask;
   /** Synchronizes the cache states with the playlist */
   private CacheSyncTask syncTask;
   
   /** Indicates if track info is displayed */
   boolean showingTrackInfo;
   /** The item for which track info is being gathered */
   AudioItem pendingTrackItem;

   /**
    * Builds the screen. It inflates the controls, wires the buttons, applies the theme and
    * restores the track-info and refresh flags. It then either asks the playlist manager for an
    * expandable playlist or builds a fixed playlist from resources and shows it at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       setContentView(R.layout.audio_list);
               
       // The stub is swapped for the radio controls layout. NO_ID keeps the inflated root's own id
       // instead of giving it the stub's id. If nothing is inflated, the stub is hidden so it
       // takes no space.
       ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
       if (controlsStub != null) {
    	   controlsStub.setLayoutResource(R.layout.radio_controls);
    	   controlsStub.setInflatedId(View.NO_ID);
    	   View controlsView = controlsStub.inflate();
           if (controlsView == null) {
        	   controlsStub.setVisibility(View.GONE);
           }
           else {
        	   TextView titleTextView = (TextView)controlsView.findViewById(com.selrinex.R.id.track_title);
        	   if (titleTextView != null) {
	        	   try {
	        		   // If parsing throws, the title keeps the color from its layout, and the
	        		   // exception is swallowed so the screen still builds.
	        		   int color = ColorParser.parse("#" + "bebebe");
	        		   titleTextView.setTextColor(color);
	        	   }
	               catch (IllegalArgumentException e) {
	            	   // Do nothing
	               }
        	   }
           }
       }
       
       // Each button is looked up once and cached. A layout without a given button skips its
       // listener instead of failing, and updatePlayButtons repeats the same lazy lookup later.
       if (playButton == null)
           playButton = (ImageButton)findViewById(R.id.play);
       if (playButton != null)
    	   playButton.setOnClickListener(this);
       
       if (pauseButton == null)
           pauseButton = (ImageButton)findViewById(R.id.pause);
       if (pauseButton != null)
    	   pauseButton.setOnClickListener(this);
       
       if (stopButton == null)
           stopButton = (ImageButton)findViewById(R.id.stop);
       if (stopButton != null)
    	   stopButton.setOnClickListener(this);
       
       // -1 means the theme has not been resolved yet for this instance.
       if (themeId == -1) {
	       themeId = ThemeHelper.getThemeId(this);
       }
       
       ActionBar actionBar = getSupportActionBar();
       if (actionBar != null) {
    	   // The action bar may be absent, in which case no action bar styling is applied.
    	   ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
    	   ThemeHelper.applyTheme(this, actionBar, themeId);
       }
       
       ListView listView = getListView();
       // Long-pressing a row goes through onCreateContextMenu and onContextItemSelected.
       registerForContextMenu(listView);
              
       // Get the initial state
       boolean gettingTrackInfo = false;
       // These keys mirror the ones written in onSaveInstanceState. A restored pendingTrackItem
       // means a track-info fetch was in progress when the old instance went away. That affects
       // the cache age chosen below.
       if (savedInstanceState != null) {
    	   // Get the current track info task if one exists
    	   showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    	   pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
           // setTrackTitle stores statusText again and may cache the title view. With a null
           // statusText the title view keeps its layout text.
           if (statusText != null)
        	   setTrackTitle(statusText);
           startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
           needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
           playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");  
       }
       
       // First startup?
       initialStart = savedInstanceState == null;

       // Is the playlist being retrieved?
       if (Radio97409_PlaylistManager.isLoadingOrExpanding(this)) {
    	   // If the manager is already busy, no new request is sent. Its result arrives later as a
    	   // broadcast. The expandable flags are computed only on a fresh start, because a restart
    	   // already restored them from the bundle.
    	   if (savedInstanceState == null)
    		   needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97409_track_types, R.array.Radio97409_track_files);
    	   
    	   // A spinner is shown only for a server expansion, not for a local load. If the menu is
    	   // not built yet, showRefreshProgress just remembers the request.
    	   if (Radio97409_PlaylistManager.isExpanding(this))
    		   showRefreshProgress();
       }
       else {
	       // An expandable playlist is never built here. It comes from the manager, so playlist
	       // stays null and no adapter is set until PLAYLIST_LOADED or PLAYLIST_EXPANDED is
	       // handled.
	       playlistExpandable = Playlist.isExpandable(this, R.array.Radio97409_track_types, R.array.Radio97409_track_files);
	       if (playlistExpandable) {
	    	   // Show the refresh button
	    	   needRefreshAction = true;
	    	   
	    	   // The one-day limit is used only when no track info dialog is showing or pending.
	    	   // Otherwise 0 is passed as the maximum age.
	    	   long maxCacheAge;
	    	   if (!showingTrackInfo && !gettingTrackInfo)
	    		   maxCacheAge = DEFAULT_CACHE_AGE_LIMIT;
	    	   else
	    		   maxCacheAge = 0;

	    	   // The manager replies with PLAYLIST_LOADED, which installs the playlist, or
	    	   // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	    	   loadPlaylist(maxCacheAge);
	       }
	       else {
		       // Create the playlist
		       Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		       // At this point both playlist and audioService are still null, because binding
		       // starts in onStart. getPlaylistMode therefore returns SEQUENTIAL, and the playlist
		       // starts in order with repeat off.
		       playlist = playlistBuilder.setFolder(PLAYLIST_NAME)
		       					.setResources(this, R.array.Radio97409_track_files, R.array.Radio97409_track_titles, 
		       							R.array.Radio97409_track_descriptions, R.array.Radio97409_track_types)
		       					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
		       					.setShuffleMode(getPlaylistMode())
		       					.setRepeatMode(Playlist.RepeatMode.OFF)
		       					.setOwner(this.getClass().getName())
		       					.build();
		       
		       // Attaches the adapter. Since no service is bound yet, the first-start playback
		       // rule is left to onServiceConnected.
		       updateList(listView);
	       }
       }
       
       // Makes the hardware volume keys change the music stream while this screen is in front, not
       // the ringer.
       setVolumeControlStream(AudioManager.STREAM_MUSIC);
       
       // Set the default theme for this activity
       LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
       LifecycleHelper.onCreate(this, contentLayout);
       
       ActivityHelper.init(this);
       
       // getDefaultDisplay may return null, in which case lastRotation keeps -1.
       Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
       if (display != null)
    	   lastRotation = display.getRotation();
   }
   
   /**
    * Runs on every start. It reads the play mode, binds the audio service if it is neither bound
    * nor binding, registers the three receivers, and redraws the controls from whatever service
    * state is known.
    */
   @Override
   protected void onStart() {
	   super.onStart();
	   
	   // Set the default theme for this activity
	   LifecycleHelper.onStart(this);
	   
	   ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
	   
	   playerType = PodcastPreferences.getPlayMode(this);
	   
	   // bindPending stops a second bind while the first connection is still in flight. onStop
	   // clears both flags after unbinding so the next start binds again.
	   if (audioBound == false && bindPending == false) {
		   // Create the audio service to handle music playback
		   bindPending = true;			
		   Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
		   intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
		   bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	   }
	   
	   // Each receiver is created only when its field is null. onStop unregisters it and nulls the
	   // field, so each start and stop pair registers exactly once.
	   if (audioServiceReceiver == null) {
	       IntentFilter receiverFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
		   receiverFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
		   receiverFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
		   receiverFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
		   receiverFilter.addAction("com.selrinex.broadcast.ERROR");
		   receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
		   audioServiceReceiver = new AudioServiceReceiver();
		   if (audioServiceReceiver != null)
			   registerReceiver(audioServiceReceiver, receiverFilter);
	   }
	   
	   if (ringtoneReceiver == null) {
	       IntentFilter receiverFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
	       receiverFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
	       receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	       ringtoneReceiver = new SetRingtoneReceiver();
	       if (ringtoneReceiver != null)
	    	   registerReceiver(ringtoneReceiver, receiverFilter);
	   }
	   
	   if (playlistManagerReceiver == null) {
	       IntentFilter receiverFilter = new IntentFilter("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_LOADED");
	       receiverFilter.addAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	       receiverFilter.addAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_SAVED");
	       receiverFilter.addAction("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	       receiverFilter.addAction("com.selrinex.Radio97409.PlaylistManager.broadcast.ERROR");
	       receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	       playlistManagerReceiver = new PlaylistManagerReceiver();
	       if (playlistManagerReceiver != null)
	    	   registerReceiver(playlistManagerReceiver, receiverFilter);
	   }
	   
	   // Right after a fresh bind, audioService is still null and this does nothing.
	   // onServiceConnected calls it again once the service arrives.
	   refreshPlaybackUi();
   }
   
   /**
    * After the activity returns from being stopped, an expandable playlist is matched to the
    * manager's state. If the status is EXPANDED, a new expansion is requested. If it is SAVED, the
    * local copy is reloaded with the one-day limit. Any other status changes nothing.
    */
   @Override
   protected void onRestart() {
	   super.onRestart();
	   
	   if (playlistExpandable) {
		   LifecycleHelper.onRestart();

		   PlaylistStatus status = Radio97409_PlaylistManager.getStatus(this);
		   if (status == PlaylistStatus.EXPANDED) {
			   expandPlaylist();
		   }
		   else if (status == PlaylistStatus.SAVED) {
			   loadPlaylist(DEFAULT_CACHE_AGE_LIMIT);
		   }
	   }
   }
   
   @Override
   protected void onResume() {
	   super.onResume();
	      
	   // The saved scroll state is applied once and then cleared, so later resumes do not jump the
	   // list back to an old position.
	   if (savedListState != null) {
           ListView list = getListView();
           list.onRestoreInstanceState(savedListState);
           savedListState = null;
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
	   LifecycleHelper.onPause(this);

	   super.onPause();
	   
	   // The list position is stored in preferences on every pause. updateList reads it back
	   // whenever the adapter is set or swapped.
	   savePlaylistState();
	   
	   // Clear the retaining config flag
	   retainingConfig = false;
   }

   @Override
   protected void onUserLeaveHint() {
	   AudioService service = audioService;
   }
   
   /**
    * Releases what onStart acquired and saves an expandable playlist. The save is skipped while
    * the manager is already saving or expanding, so it does not compete with that work.
    */
   @Override
   protected void onStop() {
	   super.onStop();
	   
	   if (playlistExpandable) {
		   if (!Radio97409_PlaylistManager.isSavingOrExpanding(this)) {
			   savePlaylist();
		   }
	   }
	   
	   // Cancelling lets the sync loop end early through its isCancelled check, and its
	   // onPostExecute then makes no list change.
	   if (syncTask != null) {
		   syncTask.cancel(true);
		   syncTask = null;
	   }
	   
	   // Both flags are reset so that onStart sees an unbound, idle state and binds again.
	   if (audioBound) {
		   unbindService(audioConnection);
		   audioBound = false;
		   bindPending = false;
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
	   
	   // onServiceConnected starts the blink again after the next onStart binds while paused, and
	   // refreshPlaybackUi the updater.
	   if (blinkHelper != null) {
		   blinkHelper.stop();
	   }
	   // The time view is forced visible so a stopped blink cannot leave it hidden. Any
	   // positionUpdater still queued on it is dropped.
	   if (currentTimeView != null) {
		   currentTimeView.setVisibility(View.VISIBLE);
		   currentTimeView.removeCallbacks(positionUpdater);
	   }
	   
	   // Dropping these views makes setTrackTitle and the position handler look them up again. A
	   // null trackTitleView also makes refreshPlaybackUi rewrite the title from the service.
	   trackTitleView = null;
	   seekBar = null;
	   
	   // Clears the spinner and startProgressWhenReady, so a recreated menu does not show stale
	   // progress.
	   hideRefreshProgress();
	   
	   LifecycleHelper.onStop(this);
   }

   @Override
   protected void onDestroy() {
	   LifecycleHelper.onDestroy(this);
	   
	   super.onDestroy();
	   
	   AudioService service = audioService;
	           
       if (trackInfoTask != null) {
    	   trackInfoTask.cancel(true);
    	   trackInfoTask = null;
       }
       
       pendingTrackItem = null;
       
	   audioService = null;
	   
	   // Clean up
	   if (albumArtView != null) {
		   albumArtView.setImageDrawable(null);
		   albumArtView.setBackgroundDrawable(null);
		   albumArtView = null;
	   }
   }
   
   /**
    * Records that a configuration change is retaining state. onPause clears this mark again.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
	   // Indicate that we are retaining the state of the currently bound services
	   retainingConfig = true;
	   
	   return super.onRetainNonConfigurationInstance();
   }
   
   /**
    * The keys written here must match the reads in onCreate. The track info strings are saved even
    * when the dialog is closed, so the next instance still has the last fetched values.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
	   super.onSaveInstanceState(savedInstanceState);
	   
	   ListView list = getListView();
       // The list state is kept in the field as well as in the bundle. onResume applies whichever
       // value is present and then clears it.
       savedListState = list.onSaveInstanceState();
       savedInstanceState.putParcelable("listState", savedListState);
       
       // The pending item is written only when a fetch is in progress. An absent key reads back as
       // null, which onCreate treats as no fetch.
       if (pendingTrackItem != null)
    	   savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
       savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       
       // The scroll offset is read live only while the info dialog is showing. Otherwise the key
       // is not written, and onCreate's getInt default puts it back to 0.
       if (showingTrackInfo && trackInfoView != null) {
    	   View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
       
       savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
       savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
       savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       
       savedInstanceState.putString("StatusText", statusText);
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      
      savedListState = savedInstanceState.getParcelable("listState");
   }
   
   /**
    * Runs when the service is bound. It stores the service, redraws the controls, restarts the
    * blink if playback is paused, and then makes this screen and the service agree on one
    * playlist.
    */
   private final ServiceConnection audioConnection = new ServiceConnection() {
	   @Override
       public void onServiceConnected(ComponentName className, IBinder service) {
           // Cast and assign background service
           ServiceBinder binder = (ServiceBinder)service;
           // The binder is expected to be a ServiceBinder wrapping an AudioService. Any other
           // binder type would fail this cast.
           audioService = (AudioService)binder.getService();
           audioBound = true;
           
           refreshPlaybackUi();
           
           // The blink only restarts when the service is paused on this screen's playlist. A pause
           // on another playlist leaves the time steady.
           if (audioService != null && isServicePlaylist() == true) {
        	   if (audioService.getState() == AudioService.PlaybackState.Paused)
        		   if (blinkHelper != null) {
        			   blinkHelper.start();
        		   }
           }
           
           if (playlist != null && audioService != null) {
        	   Playlist servicePlaylist = audioService.getPlaylist();
        	   // If the service has no playlist or an empty one, it receives this screen's
        	   // playlist. Autoplay is turned off after the assignment.
        	   if (servicePlaylist == null || servicePlaylist.size() == 0) {
        		   // The service playlist is empty - set it from this screen's current playlist
        		   audioService.setPlaylist(playlist);
        		   audioService.syncPlaylist();
        		   audioService.setAutoPlay(false);
        	   }
        	   else  {
        		   // When both lists match, this screen adopts the service's instance, so both
        		   // share one object and the adapter reflects the service's current track and
        		   // state. A non-matching service playlist is left alone.
        		   if (playlist.matches(servicePlaylist)) {
        			   // Use the service's playlist for this screen
        			   playlist = servicePlaylist;
            		   audioService.syncPlaylist();
            		   audioService.setAutoPlay(false);
            		   
            		   PlaylistAdapter adapterHolder = (PlaylistAdapter)getListAdapter();
            		   if (adapterHolder != null)
            			   // Pass the new playlist to the list's adapter
            			   adapterHolder.setPlaylist(servicePlaylist);
        		   }
        	   }
        	   
        	   // Whichever of this callback and updateList first sees both a playlist and a
        	   // service applies the first-start rule and clears initialStart. It is true only when
        	   // onCreate had no saved state.
        	   if (initialStart) {
        		   // For example, a stopped service plays track 0. A service paused on a different
        		   // playlist also plays track 0. A service paused on this playlist, or already
        		   // playing, is left alone.
        		   if (audioService.isStopped() || 
        				   (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false)) {
					   playStream(0);
        		   }
					initialStart = false;
               }
           }
       }

	   // Only the bound flag is cleared here. onStart checks that flag, together with bindPending,
	   // before it binds again.
	   @Override
       public void onServiceDisconnected(ComponentName arg0) {
           audioBound = false;
       }
   };
   
   /**
    * Receives the cache service and asks it for the cache data file as soon as it is bound.
    */
   private final ServiceConnection cacheConnection = new ServiceConnection() {
	   @Override
       public void onServiceConnected(ComponentName className, IBinder service) {
           // Cast and assign background service
           ServiceBinder binder = (ServiceBinder)service;
           cacheService = (AudioCacheService)binder.getService();
           cacheBound = true;
           
           // Load the cache from the local file
           cacheService.requestItem(CACHE_FILENAME);
       }

	   @Override
       public void onServiceDisconnected(ComponentName arg0) {
		   // Drops any pending cache check, which belonged to the lost connection.
		   cacheBound = false;
		   
		   pendingCacheCheck = null;
       }
   };
   
   /**
    * Passes a new playlist to the audio service, keeping the service's current track selected
    * when the new playlist holds the same tracks.
    */
   private void mergeServicePlaylist(Playlist newPlaylist) {
	   // Returns without any effect if either the service or the new playlist is missing. A
	   // service with no playlist skips the index logic and is simply given newPlaylist.
	   if (audioService != null && newPlaylist != null) {
		   Playlist servicePlaylist = audioService.getPlaylist();
		   if (servicePlaylist != null) {
			   Playlist.resetSeed();
			   // The current track is moved over only when the service's playlist is not the same
			   // as the screen's playlist but holds the same tracks as newPlaylist. If the service
			   // holds different tracks, the method returns early and never calls setPlaylist.
			   if (servicePlaylist.isEqualTo(playlist) == false) {
				   if (servicePlaylist.isSamePlaylist(newPlaylist) == false)
					   return;
				   
				   // The service's index is used only if the item at that index is the service's
				   // current item. Otherwise the current item is searched for by equality, then by
				   // URI. For example, if the service is at index 4 but is playing track C, and C
				   // is found at index 7 of newPlaylist, then 7 becomes current.
				   int newTrackIndex = servicePlaylist.getCurrentIndex();
				   if (newTrackIndex == -1 || 
						   AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()) == false) {
					   // Find the service's current track on the new playlist
					   AudioItem item = audioService.getCurrentItem();
					   if (item != null) {
						   newTrackIndex = newPlaylist.indexOf(item);
						   if (newTrackIndex == -1)
							   newTrackIndex = newPlaylist.indexOfUri(item.getUri());
					   }
					   else {
						   newTrackIndex = -1;
					   }
				   }
				   
				   // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
				   // index unchanged.
				   if (newPlaylist.isValidIndex(newTrackIndex))
					   newPlaylist.setCurrentIndex(newTrackIndex);
			   }
			   
			   // Copying the service's state lets the list rows show the correct playing or paused
			   // icon for the merged playlist.
			   newPlaylist.setPlaybackState(audioService.getState());
		   }
		   
		   // This is reached when the service had no playlist or when the track check passed. The
		   // early return above is the only path that skips it.
		   audioService.setPlaylist(newPlaylist);
		   audioService.syncPlaylist();
	   }
   }
   
   /**
    * Handles the manager's broadcasts on the main thread. LOADED and EXPANDED both take the
    * manager's current playlist, reapply the repeat and shuffle modes, merge it into the service
    * and rebind the list. ERROR only stops the spinner, for expansion errors.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();
		   if ("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			   // Has the service already been assigned a playlist?
			   boolean servicePlaylistMatches = false;
			   if (audioService != null) {
				   Playlist servicePlaylist = audioService.getPlaylist();
				   if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					   servicePlaylistMatches = true;
			   }
			   
			   // Both modes are read before playlist is replaced. Repeat comes from preferences.
			   // Shuffle comes from the old playlist, or else the service, or else SEQUENTIAL.
			   Playlist.RepeatMode repeatMode = getRepeatMode();
			   Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			   
			   // A null result leaves the old playlist and list in place, and no save or refresh
			   // follows.
			   Playlist tempPlaylist = Radio97409_PlaylistManager.getCurrentPlaylist();
			   if (tempPlaylist != null) {
				   playlist = tempPlaylist;
				   playlist.setRepeatMode(repeatMode);
				   playlist.setShuffleMode(shuffleMode);
				   
				   mergeServicePlaylist(playlist);
				   
				   ListView list = getListView();

				   updateList(list);
				   // The merged copy is handed back to the manager to save. The EXPANDED branch
				   // below does not save, because expandPlaylist already asked the manager to save
				   // after expanding.
				   savePlaylist();
				   
				   // This flag can only be true when audioService was non-null, so the service
				   // calls here are never reached without a service.
				   if (servicePlaylistMatches) {
					   // Assign the updated and merged playlist to the service
					   audioService.setPlaylist(playlist);
					   audioService.syncPlaylist();
				   }
				   
				   refreshPlaybackUi();
				   
				   // This repeats the pause-blink rule from onServiceConnected, so a loaded
				   // playlist that the paused service owns starts blinking right away.
				   if (audioService != null && isServicePlaylist() == true) {
					   if (audioService.getState() == AudioService.PlaybackState.Paused)
						   if (blinkHelper != null) {
							   blinkHelper.start();
						   }
				   }
			   }
		   }
		   else if ("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			   // Load from the server and save locally
			   expandPlaylist();
		   }
		   else if ("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			   // Has the service already been assigned a playlist?
			   boolean servicePlaylistMatches = false;
			   if (audioService != null) {
				   Playlist servicePlaylist = audioService.getPlaylist();
				   if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					   servicePlaylistMatches = true;
			   }
			   
			   Playlist.RepeatMode repeatMode = getRepeatMode();
			   Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			   
			   Playlist tempPlaylist = Radio97409_PlaylistManager.getCurrentPlaylist();
			   if (tempPlaylist != null) {
				   playlist = tempPlaylist;
				   playlist.setRepeatMode(repeatMode);
				   playlist.setShuffleMode(shuffleMode);
				   
				   mergeServicePlaylist(playlist);
				   
				   updateList(getListView());
				   
				   if (servicePlaylistMatches) {
					   // Assign the updated and merged playlist to the service
					   audioService.setPlaylist(playlist);
					   audioService.syncPlaylist();
				   }
			   }
			   
			   // The spinner is hidden even when the manager returns no playlist, so a failed
			   // expansion does not leave it spinning.
			   hideRefreshProgress();
		   }
		   else if ("com.selrinex.Radio97409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			   
		   }
		   else if ("com.selrinex.Radio97409.PlaylistManager.broadcast.ERROR".equals(action)) {
			   // Enum.valueOf needs the exact name of a PlaylistStatus constant. Only
			   // ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
			   String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
			   if (statusString != null) {
				   PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
	   Radio97409 activity;
	   
	   @Override
	   public void onReceive(Context context, Intent intent) {
	   }
   }
   
   /**
    * Registered in onStart for the two ringtone result actions and unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();
		   if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
		   }
		   else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
		   }
	   }
   }
   
   /**
    * Checks if the cached copy of a file exists.
    */
   private boolean isCacheFilePresent(String fileName) {
	   // The checks short-circuit, so with no service or with a null or empty name the result is
	   // false and the file system is never touched. Otherwise the result is whether the path the
	   // cache service maps the name to exists.
	   return cacheService != null && fileName != null && fileName.length() > 0
			   && new File(cacheService.getFilePath(fileName)).exists();
   }
   
   /**
    * Walks the playlist on a background thread and corrects the cache service's records. It clears
    * the saved mark where the file is missing or caching is off, starts queued auto-downloads, and
    * makes the service's current track read PLAYING, STREAMING or PAUSED. The activity field must
    * be set before execute, because doInBackground reads it at once.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
	   Radio97409 activity;
	   
	   @Override
	   protected final Object doInBackground(Object... params) {
		   boolean modifiedMode = false;		   
		   
		   if (activity.playlist != null && activity.cacheService != null) {
			   boolean cacheEnabled = CacheSettings.isCacheEnabled();
			   boolean autoCache = CacheSettings.isAutoDownload();
			   
			   if (activity.audioService != null) {
				   // When the service plays another playlist, hasServicePlaylist is false. Every
				   // PLAYING or STREAMING entry is then reset to STOPPED, and the mirroring block
				   // below is skipped, whatever isSameAs returns for the empty item.
				   boolean hasServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				   AudioItem serviceItem = null;
				   if (hasServicePlaylist)
					   serviceItem = activity.audioService.getCurrentItem();
				   else
					   serviceItem = AudioItem.empty();
				   
				   int count = activity.playlist.size();
				   // The loop checks isCancelled before each item, so a cancel from onStop stops
				   // it after at most one more item.
				   for (int i = 0; i < count && !isCancelled(); ++i) {
					   AudioItem audioItem = activity.playlist.getItem(i);
					   if (audioItem != null) {
						   String fileName = audioItem.getUri();
						   boolean isCurrentTrack = audioItem.isSameAs(serviceItem);
						   
						   if (activity.cacheService.hasItem(fileName) == true) {
							   CacheItem cacheItem = activity.cacheService.getItem(fileName);
							   // Clear the cached flag unless caching is on and the file is really there
							   if (cacheItem.isComplete() && !(cacheEnabled && activity.isCacheFilePresent(fileName))) {
								   activity.cacheService.setSaved(fileName, false);
								   modifiedMode = true;
							   }
							   
							   // A QUEUED entry is downloaded only when auto-download is on, the
							   // item is cacheable and the item is not a live stream. Otherwise, a
							   // PLAYING or STREAMING entry that is not the service's current
							   // track on this playlist is set back to STOPPED.
							   CacheItem.CacheState cacheState = cacheItem.getState();
							   if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
								   if (audioItem.isCacheable()) {
									   if (audioItem.getType().isLiveStream() == false) {
										   // Download the cache
										   activity.cacheService.downloadItem(audioItem.getUri(), false, false);
									   }
								   }
							   }
							   else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									   && (!hasServicePlaylist || !isCurrentTrack)) {
								   // Set the cache to stopped playback
								   activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
								   modifiedMode = true;
							   }
						   }
						   
						   // The service's current track is written last, so its state overrides
						   // the STOPPED reset above. A stopped service leaves that entry as it
						   // was.
						   if (hasServicePlaylist && isCurrentTrack) {
							   // Mirror the service's playback state
							   if (activity.audioService.isPlaying()) {
								   if (activity.audioService.isStreaming()) {
									   activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
									   modifiedMode = true;
								   }
								   else {
									   activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
									   modifiedMode = true;
								   }
							   }
							   else if (activity.audioService.isPaused()) {
								   activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
								   modifiedMode = true;
							   }
						   }
					   }
				   }
			   }
			   else {
				   // Without a service no playback state is known, so only the saved marks are
				   // checked, using the same rule as above.
				   int count = activity.playlist.size();
				   for (int i = 0; i < count && !isCancelled(); ++i) {
					   AudioItem audioItem = activity.playlist.getItem(i);
					   if (audioItem != null) {
						   String fileName = audioItem.getUri();
						   
						   if (activity.cacheService.hasItem(fileName)
								   && activity.cacheService.getItem(fileName).isComplete()
								   && !(cacheEnabled && activity.isCacheFilePresent(fileName))) {
							   activity.cacheService.setSaved(fileName, false);
							   modifiedMode = true;
						   }
					   }
				   }
			   }
		   }
		   
		   return new Boolean(modifiedMode);
	   }
	   
	   @Override
	   protected final void onPostExecute(Object result) {
		   Boolean modifiedModeObject = (Boolean)result;
		   // A cancelled task changes no UI. A true result makes the rows redraw from the updated
		   // cache states.
		   if (isCancelled() == false) {
			   if (modifiedModeObject.booleanValue() == true) {
				   BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				   if (adapter != null) {
					   adapter.notifyDataSetChanged();
				   }
			   }
		   }
	   }
	   
	   @Override
	   protected final void onCancelled() {
	   }
   }
   
   // Broadcast receiver for receiving audio player status
   public class AudioServiceReceiver extends BroadcastReceiver {
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   String action = intent.getAction();
		   // Every broadcast is ignored unless the service is playing this screen's playlist, so
		   // playback started from another screen does not change these controls.
		   if (isServicePlaylist() == true) {
			   if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				   // Update visual indicator for playback status
				   String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
				   intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				   
				   switch (AudioService.PlaybackState.valueOf(stateString)) {
				   // Preparing shows the service's now-playing text, switches to the pause button,
				   // stops the blink with the time visible, and resets progress to 0:00.
				   case Preparing:
					   if (audioService != null)
						   setTrackTitle(audioService.getNowPlayingText());
				       
					   updatePlayButtons(true);
					   
					   if (blinkHelper != null) {
						   if (currentTimeView != null) {
							   blinkHelper.stop();
							   currentTimeView.setVisibility(View.VISIBLE);
						   }
					   }
					   
					   if (seekBar != null)
						   seekBar.setProgress(0);
					   
					   setTimeText("0:00");
					   break;
				   // The seek bar is looked up again here because onStop nulls it, and a stopped
				   // state must still reset the progress.
				   case Stopped:
					   int progress = 0;
					   if (seekBar == null) {
					       seekBar = (SeekBar)findViewById(R.id.seekbar);
				       }
				       if (seekBar != null) {
				    	   seekBar.setProgress(progress);
				       }
					   setTimeText("0:00");
					   
					   updatePlayButtons(false);
					   
					   if (blinkHelper != null) {
						   if (currentTimeView != null) {
							   blinkHelper.stop();
							   currentTimeView.setVisibility(View.VISIBLE);
						   }
					   }
					   
					   // The title is cleared unless it already shows the no-track text. For
					   // example, a statusText of "Song A" becomes empty, while the no-track
					   // message is kept.
					   if (statusText != null) {
						   if (statusText.equals(getString(R.string.no_track)) == false)
							   setTrackTitle("");
					   }
					   break;
				   case Playing:
					   // refreshPlaybackUi reposts positionUpdater while the service plays, so the
					   // time starts counting again.
					   refreshPlaybackUi();
					   
					   updatePlayButtons(true);
					   
					   if (blinkHelper != null) {
						   if (currentTimeView != null) {
							   blinkHelper.stop();
							   currentTimeView.setVisibility(View.VISIBLE);
						   }
					   }
					   break;
				   case Paused:
					   // A pause shows the play button and starts blinking the time. The blink is
					   // stopped by the Preparing, Stopped and Playing cases, and by onStop.
					   updatePlayButtons(false);
					   
					   if (blinkHelper != null) {
						   blinkHelper.start();
					   }
					   break;
				   default:
					   break;
				   }
				   
	
				   // Issue the notifyDataSetChanged() command so the list updates the icon for the current track
				   BaseAdapter adapter = (BaseAdapter)getListAdapter();
				   if (adapter != null) {
					   adapter.notifyDataSetChanged();
				   }
			   }
			   else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				   if (seekBar == null) {
					   seekBar = (SeekBar)findViewById(R.id.seekbar);
				   }
				   if (seekBar != null) {
					   // After onStop the seek bar may need to be looked up again. The same
					   // position value drives both the bar and the formatted time text. With no
					   // seek bar, only the time text is updated.
					   int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					   seekBar.setProgress(seekPosition);
					   setTimeText(TimeFormatter.format(seekPosition));
				   }
				   else {
					   int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					   setTimeText(TimeFormatter.format(seekPosition));
				   }
			   }
			   else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				   // Empty text becomes the no-track string. Non-empty text is blanked while the
				   // service is stopped, unless the title already reads no-track. For example, if
				   // the service is stopped with statusText "Song A", incoming "Song B" sets an
				   // empty title.
				   String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				   if (nowPlayingText == null || nowPlayingText.length() == 0)
					   nowPlayingText = getString(R.string.no_track);
				   else {
					   if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						   if (statusText != null) {
							   if (statusText.equals(getString(R.string.no_track)) == false)
								   nowPlayingText = "";
						   }
					   }
				   }
				   
				   setTrackTitle(nowPlayingText);
			   }
			   else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
			   }
			   else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				   // An error message replaces the title. A missing message leaves the title as it
				   // was.
				   String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				   if (message != null) {
					   setTrackTitle(message);
				   }
			   }
		   }
	   }
   }
   
   /**
    * Starts a server expansion. It registers a playlist built without the resource arrays as the
    * manager's current playlist, then sends an EXPAND intent naming the arrays and the file and
    * asking for a save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
    * PlaylistManagerReceiver.
    */
   private void expandPlaylist() {
	   Intent intent = new Intent("com.selrinex.Radio97409.PlaylistManager.action.EXPAND", null, 
               			getApplicationContext(), Radio97409_PlaylistManager.class);

	   Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
       Playlist newPlaylist = playlistBuilder.setFolder(PLAYLIST_NAME)
       					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
       					.setShuffleMode(getPlaylistMode())
       					.setRepeatMode(Playlist.RepeatMode.OFF)
       					.setOwner(this.getClass().getName())
       					.build();
	       
	   // Set the playlist before the cached playlist is saved
       if (newPlaylist != null) {           
           Radio97409_PlaylistManager.setCurrentPlaylist(newPlaylist);

           intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97409_track_files);
           intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97409_track_titles);
           intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97409_track_descriptions);
           intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97409_track_types);
           intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
           intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	       
	       startService(intent);
	       
	       // The spinner runs until the EXPANDED or ERROR broadcast hides it, or until onStop
	       // does.
	       showRefreshProgress();
       }
       else {
	   	   // Could not create the playlist
	   	   Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	   	   
	   	   // If no playlist could be built, the list is refreshed with the existing playlist,
	   	   // which may be null.
	   	   updateList(getListView());
       }
   }
   
   /**
    * Creates the adapter on the first call and later only swaps its playlist, so list listeners
    * and state stay attached. It then restores the saved scroll position and applies the
    * first-start playback rule if the service is already bound.
    */
   private void updateList(ListView listView) {
	   if (listView != null) {
		   if (getListAdapter() == null) {
		       setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97409));
		   }
		   else {
			   PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		       if (adapter != null)
		    	   adapter.setPlaylist(playlist);
		   }
		   
		   SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		   if (sharedPreferences != null) {
			   // These values are written by savePlaylistState. With no saved values, the defaults
			   // 0 and 0 put row 0 at the top.
			   int lastPosition = sharedPreferences.getInt("listIndex", 0);
			   int lastOffset = sharedPreferences.getInt("listTop", 0);				   
			   getListView().setSelectionFromTop(lastPosition, lastOffset);
		   }
		   
           // Start playback on the first startup
           if (initialStart && playlist != null) {
        	   if (audioService != null) {
		           // For example, on a first start with the service stopped, track 0 plays. If
		           // audioService is still null, initialStart stays true and onServiceConnected
		           // applies the rule instead.
		           boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		           if (audioService.isStopped() || 
	        			   (audioService.isPaused() && sameServicePlaylist == false)) {
	       				playStream(0);
	       			}
	       			
	       			initialStart = false;
	           }
           }
	   }
   }
   
   /**
    * Makes trackIndex current, hands the playlist to the service, and sends a play intent that
    * carries the index. An adapter must already be set, because its item at trackIndex is read
    * without a null check.
    */
   private void playStream(int trackIndex) {
	   // Play the selected track
	   if (playlist != null)
		   playlist.setCurrentIndex(trackIndex);
	   
	   // The adapter's item only confirms that the row exists. The service plays from the playlist
	   // it was given, using the index in the intent.
	   AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
	   if (audioItem != null) {
		   if (audioService != null) {
			   // Pass the current playlist to the audio service
			   audioService.setPlaylist(playlist);
			   audioService.syncPlaylist();
			   audioService.setAutoPlay(false);

			   // Instantiate an intent to pass the album info to the playback service
			   Intent playIntent = new Intent(audioService.getPlayAction(), null, 
			                                  this, audioService.getClass());
			   playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
			   
			   // Start the service
		       startService(playIntent);
			   
			   // If a player switch occurred, reset the track title
			   trackTitleView = null;

			   // If the service is not bound, the bind uses the play intent, and
			   // onServiceConnected then redraws the controls. If it is bound, the controls are
			   // redrawn at once.
			   if (audioBound == false) {
				   bindPending = true;
				   // Bind until the service is started or destroyed
				   bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			   }
			   else {
				   refreshPlaybackUi();
			   }
		   }
	   }
   }
   
   @Override
   protected void onListItemClick(ListView list, View view, int position, long id) {
	   // Play the selected track
	   int trackIndex = playlistOffset + position;
	   // playlistOffset stays 0 in this class, so row 3 plays track 3. Negative results are
	   // ignored.
	   if (trackIndex >= 0) {
		   playStream(trackIndex);
	   }
	   
	   super.onListItemClick(list, view, position, id);
   }
   
   /**
    * Sets the repeat mode
    *  
    * @param repeatMode
    *       The mode to repeat.
    * @param message
    *       Optional message that will be added to a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	   // The mode is set on the service and on the screen's playlist separately, because those can
	   // be different objects until they are merged.
	   if (audioService != null)
		   audioService.setRepeatMode(repeatMode);
	   
	   if (playlist != null)
		   playlist.setRepeatMode(repeatMode);
		   
	   // Repeat and shuffle modes are stored as enum names in a shared file named
	   // "com.selrinex.AudioActivity". The list position goes to this activity's private
	   // preferences instead.
	   SharedPreferences sharedPreferences = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
	   if (sharedPreferences != null) {
		   SharedPreferences.Editor editor = sharedPreferences.edit();
		   if (editor != null) {
			   	editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
		   }
	   }
	   
	   // Only the indicator box passes a message, so mode changes from the options menu are
	   // silent.
	   if (message != null && message.length() > 0) {
		   showToast(message);
	   }
   }
   
   /**
    * Sets the mode for the player screen
    *  
    * @param shuffleMode
    *       The mode to shuffle.
    * @param message
    *       Optional message that will be added to a toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
	   // The shuffle mode goes on both playlists and is then saved. getPlaylistMode reads the mode
	   // back from the playlist, not from this preference.
	   if (playlist != null)
		   playlist.setShuffleMode(shuffleMode);
	   
	   Playlist servicePlaylist = null;
	   if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
	   }
	   // The service's playlist may be the same object as playlist. Setting the mode twice on it
	   // is harmless.
	   if (servicePlaylist != null) {
		   servicePlaylist.setShuffleMode(shuffleMode);
	   }
	   
       SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
	   if (preferences != null) {
		   SharedPreferences.Editor editor = preferences.edit();
		   if (editor != null) {
			   	editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
		   }
	   }
	   
	   if (message != null && message.length() > 0) {
		   showToast(message);
	   }
   }
   
   private Playlist.ShuffleMode getPlaylistMode() {
	   // The mode starts as null, so it is taken from the playlist, then the service, then SEQUENTIAL.
	   Playlist.ShuffleMode shuffleMode = null;
	   if (shuffleMode == null) {
		   if (playlist != null) {
			   shuffleMode = playlist.getShuffleMode();
		   }
		   else if (audioService != null) {
			   shuffleMode = audioService.getShuffleMode();
		   }
		   else {
			   shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		   }
	   }
	   
	   return shuffleMode;
   }
   
   /** The repeat mode that setRepeatMode saved, OFF when none is. */
   private Playlist.RepeatMode getRepeatMode() {
	   // The mode is stored by setRepeatMode as the enum name, so the round trip is exact:
	   // ONE_TRACK is written as "ONE_TRACK" and read back as ONE_TRACK.
	   return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
			   .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }
   
   /**
    * Saves the first visible row and its pixel offset to this activity's private preferences,
    * along with the playlist's player state and current index, for updateList to restore.
    */
   private void savePlaylistState() {
	   // Save the list position in the shared preferences
	   int firstVisibleItem = getListView().getFirstVisiblePosition();
	   View firstVisibleView = getListView().getChildAt(0);
	   // top is the row's offset from the list's top edge. It is negative when the row is partly
	   // scrolled off. For example, row 12 scrolled 30 px up saves 12 and -30, and
	   // setSelectionFromTop restores exactly that.
	   int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();
	   
	   SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	   if (preferences != null) {
		   SharedPreferences.Editor editor = preferences.edit();
		   if (editor != null) {
			   editor.putInt("listIndex", firstVisibleItem);
			   editor.putInt("listTop", top);
			   
			   // Add the state of the player
			   if (playlist != null) {
					   editor.putString("playerState", playlist.getPlayerState().name());
					   editor.putInt("currentTrack", playlist.getCurrentIndex());
			   }
			   
			   editor.commit();
		   }
	   }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
	   // Two menu resources are inflated into one menu. The share item is kept only when sharing
	   // is enabled, and the refresh item only when needRefreshAction is set.
	   MenuInflater menuInflater = getSupportMenuInflater();
	   menuInflater.inflate(R.menu.radio_list_options_menu, menu);
	   
	   // Only add a menu item if it will work
	   if (shareMenuEnabled) {
		   // The share provider gets its text once, when the menu is built, so it reflects the
		   // track playing at that moment.
		   MenuItem menuItem = menu.findItem(R.id.share);
		   if (menuItem != null) {
		       ShareActionProvider shareProvider = (ShareActionProvider)menuItem.getActionProvider();
		       if (shareProvider != null) {
		    	   shareProvider.setShareHistoryFileName("share_history.xml");
		    	   shareProvider.setShareIntent(createShareIntent());
		       }
		   }
	   }
	   else {
		   menu.removeItem(R.id.share);
	   }
	   
	   menuInflater.inflate(R.menu.default_options_menu, menu);

	   // refreshMenuItem is captured here. If a spinner was requested before the menu existed,
	   // startProgressWhenReady is set, and the spinner is shown now.
	   if (needRefreshAction) {
		   refreshMenuItem = menu.findItem(R.id.refresh);
		   if (startProgressWhenReady)
			   showRefreshProgress();
	   }
	   else {
		   // Nulling the reference keeps showRefreshProgress and hideRefreshProgress away from the
		   // removed item.
		   refreshMenuItem = null;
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
	   // A true result means the item was fully handled here. Anything else falls through to
	   // ThemeHelper and then to the base class.
	   boolean result = false;
	   
	   switch (item.getItemId()) {
	   case R.id.stop:
		   if (audioService != null)
			   startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		   result = true;
		   
		   break;
	   case R.id.refresh:
		   // The scroll position is saved before the list is rebuilt, so updateList can restore it
		   // once the expanded playlist arrives.
		   savePlaylistState();
		   
		   // Expand the playlist and save locally
		   expandPlaylist();
		   result = true;
		   
		   break;
	   case R.id.share:
		   // This option won't be available on some devices
		   startActivity(createShareIntent());
		   result = true;
		   
		   break;
	   case R.id.shuffle_mode_on:
		   setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		   
		   break;
	   case R.id.shuffle_mode_off:
		   setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		   
		   break;
	   case R.id.repeat_mode_off:
		   if (playlist != null) {
			   setRepeatMode(Playlist.RepeatMode.OFF, null);
			   result = true;
		   }
		   
		   break;
	   case R.id.repeat_mode_single:
		   if (playlist != null) {
			   setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			   result = true;
		   }
		   
		   break;
	   case R.id.repeat_mode_all:
		   if (playlist != null) {
			   setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			   result = true;
		   }
		   
		   break;
	   case R.id.goto_current_track:
		   if (playlist != null) {
			   AudioService service = audioService;
		   }
		   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		   result = true;
		   break;
	   default:
		   break;
	   }
	   
	   if (result) {
		   return true;
	   }
	   
	   if (ThemeHelper.handleOptionsItem(this, item))
		   return true;

	   return super.onOptionsItemSelected(item);
   }
   
   /**
    * Checks if the audio service is playing this screen's playlist.
    */
   private boolean isServicePlaylist() {
	   // Returns false when either side is missing, and otherwise defers to isSamePlaylist. It is
	   // the gate used by the broadcast receiver, refreshPlaybackUi and updatePlayButtons.
	   boolean result = false;
	   if (audioService != null && playlist != null) {
		   if (playlist.isSamePlaylist(audioService.getPlaylist()))
			   result = true;
	   }
	   
	   return result;
   }
   
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	   super.onCreateContextMenu(menu, view, menuInfo);

	   // The context menu info is expected to be AdapterContextMenuInfo, because the menu is
	   // registered on the list view.
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	   // Each item id stores the raw row, and onContextItemSelected adds playlistOffset back. For
	   // example, long-pressing row 5 gives items with id 5, which resolve to track 5 plus the
	   // offset.
	   int position = info.position + playlistOffset;
	   if (playlist != null && playlist.isValidIndex(position) == true) {
		   // The header is the name of the selected item
		   AudioItem item = playlist.getItem(position);
		   if (item != null) {
			   menu.setHeaderTitle(item.getTitle());
			   
			   // Add a menu item for the track's details
			   menu.add(TRACK_DETAILS, info.position, 0, R.string.audio_context_menu_track_info);
		   }
		   else {
			   menu.setHeaderTitle(R.string.audio_context_menu_title);
		   }
		   
		   // Add as a ringtone menu option
		   if (ringtoneEnabled && isPhoneAvailable())
			   menu.add(SET_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
		   
		   // Add as a notification sound menu option
		   if (notificationSoundEnabled)
			   menu.add(SET_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
		   
		   // Add as a alarm sound menu option
		   if (alarmSoundEnabled)
			   menu.add(SET_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
		   
		   // Add as a share menu option
		   if (shareEnabled)
			   menu.add(SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
	   }
   }
   
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
	   boolean result = false;

	   // The item id is the row number set in onCreateContextMenu. An id of -1 is not treated as a
	   // row and goes straight to the base class.
	   int itemIndex = menuItem.getItemId();
	   // Any group not listed below is handed to the base class with the original menu item.
	   if (itemIndex != -1) {
		   itemIndex = playlistOffset + itemIndex;
		   
		   AudioItem menuItemAudioItem;
		   
		   switch (menuItem.getGroupId()) {
		   case TRACK_DETAILS:
			   if (playlist != null) {
				   menuItemAudioItem = playlist.getItem(itemIndex);
				   if (menuItemAudioItem != null) {
					   menuItemAudioItem.getType().isLiveStream();
					   
					   // Capture the selected item for the dialog
					   pendingTrackItem = menuItemAudioItem;
					   // Showing the wait dialog triggers onPrepareDialog, which starts the fetch
					   // for pendingTrackItem.
					   showDialog(WAIT_FOR_TRACK_INFO_DIALOG);
				   }
			   }
			   result = true;
			   
			   break;
		   case SET_RINGTONE:
			   if (ringtoneEnabled)
				   setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			   result = true;
			   
			   break;
		   case SET_NOTIFICATION_SOUND:
			   if (notificationSoundEnabled)
				   setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			   result = true;
			   
			   break;
		   case SET_ALARM_SOUND:
			   if (alarmSoundEnabled)
				   setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
			   result = true;
			   
			   break;
		   case SHARE_TRACK:
			   if (shareEnabled) {
				   Intent intent = null;
				   if (playlist != null) {
					   String trackText = null;
					   
					   // Get the context menu info
					   menuItemAudioItem = playlist.getItem(itemIndex);
					   if (menuItemAudioItem != null) {
						   trackText = buildTrackText(menuItemAudioItem);
						   if (trackText.length() == 0)
							   trackText = getString(R.string.listening_to, 
												ThemeHelper.getAppName(this, themeId));
						   
						   intent = new Intent(Intent.ACTION_SEND);
						   if (intent != null) {
							   intent.setType("text/plain");
							   intent.putExtra(Intent.EXTRA_TEXT, trackText);
						   }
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
			   
			   result = true;
			   break;
		   case DOWNLOAD_AND_PLAY:
			   if (playlist != null) {
				   menuItemAudioItem = playlist.getItem(itemIndex);
				   if (menuItemAudioItem != null && menuItemAudioItem.isCacheable()
						   && !menuItemAudioItem.getType().isLiveStream()) {
					   // With a bound cache service the download starts directly. Otherwise an
					   // intent to AudioCacheService does the same work. The third argument of
					   // downloadItem differs from the DOWNLOAD case the same way the AUTOPLAY
					   // extra does in the intent.
					   if (cacheService != null) {
						   cacheService.downloadItem(menuItemAudioItem.getUri(), false, true);
					   }
					   else {
						   // Issue an intent to download the URI to local storage
						   Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
						   downloadIntent.putExtra("com.selrinex.extra.FROM_URI", menuItemAudioItem.getUri());
						   downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
						   startService(downloadIntent);
					   }
				   }
			   }
			   result = true;
			   
			   break;
		   case DOWNLOAD:
			   if (playlist != null) {
				   menuItemAudioItem = playlist.getItem(itemIndex);
				   if (menuItemAudioItem != null && menuItemAudioItem.isCacheable()
						   && !menuItemAudioItem.getType().isLiveStream()) {
					   if (cacheService != null) {
						   cacheService.downloadItem(menuItemAudioItem.getUri(), false, false);
					   }
					   else {
						   // Issue an intent to download the URI to local storage
						   Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
						   downloadIntent.putExtra("com.selrinex.extra.FROM_URI", menuItemAudioItem.getUri());
						   downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
						   startService(downloadIntent);
					   }
				   }
			   }
			   result = true;
			   
			   break;
		   case CANCEL_DOWNLOAD:
			   if (playlist != null && cacheService != null) {
				   menuItemAudioItem = playlist.getItem(itemIndex);
				   if (menuItemAudioItem != null) {
					   cacheService.cancelDownload(menuItemAudioItem.getUri());
				   }
			   }
			   result = true;
			   
			   break;
		   case PLAY_TRACK:
			   // Play the selected track
			   playStream(itemIndex);
			   result = true;
			   
			   break;
		   case PLAY_NOW:
			   // Play the selected track
			   playStream(itemIndex);
			   result = true;
			   
			   break;
		   case PAUSE_TRACK:
			   // Only the service's current track on this playlist can be paused. Other rows do
			   // nothing, but the selection still counts as handled.
			   if (audioService != null && playlist != null) {
				   boolean isCurrentTrack = false;
				   if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					   isCurrentTrack = playlist.isCurrentIndex(itemIndex);
				   }
				   
				   if (isCurrentTrack) {
					   audioService.syncPlaylist();
					   audioService.setAutoPlay(false);
					   
					   Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
                               					      this, audioService.getClass());
					   
					   startService(pauseIntent);
				   }
			   }
			   result = true;
			   
			   break;
		   case STOP_TRACK:
			   if (audioService != null && playlist != null) {
				   boolean isCurrentTrack = false;
				   if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					   isCurrentTrack = playlist.isCurrentIndex(itemIndex);
				   }
				   
				   if (isCurrentTrack) {
					   audioService.syncPlaylist();
					   audioService.setAutoPlay(false);
					   
					   Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                               					      this, audioService.getClass());
					   
					   startService(stopIntent);
				   }
			   }
			   result = true;
			   
			   break;
		   case RESET_TRACK:
			   if (audioService != null && playlist != null) {
				   boolean changed;
				   // On the current track the service's position is reset, and the cached byte
				   // count goes to 0. On other tracks only the byte count is reset. With no cache
				   // service on a non-current track nothing changes, and the list is not redrawn.
				   if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					   audioService.syncPlaylist();
					   audioService.setAutoPlay(false);
					   audioService.resetPosition();
					   if (cacheService != null)
						   cacheService.setBytes(playlist.getUri(itemIndex), 0);
					   changed = true;
				   }
				   else if (cacheService != null) {
					   cacheService.setBytes(playlist.getUri(itemIndex), 0);
					   changed = true;
				   }
				   else {
					   changed = false;
				   }
				   
				   if (changed) {
					   BaseAdapter adapter = (BaseAdapter)getListAdapter();
					   if (adapter != null) {
						   adapter.notifyDataSetChanged();
					   }
				   }
			   }
			   result = true;
			   
			   break;
		   case REMOVE_FROM_CACHE:
			   if (playlist != null) {
				   menuItemAudioItem = playlist.getItem(itemIndex);
				   if (menuItemAudioItem != null) {
					   // A bound cache service deletes the item directly. Otherwise a DELETE
					   // intent carrying the URI goes to the cache service.
					   if (cacheService != null) {
						   cacheService.deleteItem(menuItemAudioItem.getUri());
					   }
					   else {
						   // Issue an intent to remove the item from local storage
						   Intent uncacheIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, 
								   							 getApplicationContext(), AudioCacheService.class);
						   uncacheIntent.putExtra("com.selrinex.extra.FROM_URI", menuItemAudioItem.getUri());
						   startService(uncacheIntent);
					   }
				   }
			   }
			   result = true;
			   
			   break;
		   default:
			   // Delegate to base class
			   result = super.onContextItemSelected(menuItem);
			   
			   break;
		   }
	   }
	   else {
		   result = super.onContextItemSelected(menuItem);
	   }
	   
	   return result;
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
	   Dialog dialog = null;
	   ProgressDialog progressDialog;
	   AlertDialog.Builder alertBuilder;
	   AlertDialog alertDialog;
	   
	   switch (id) {
	   case ABOUT_DIALOG: 
		   // Create the About dialog
		   dialog = DialogFactory.create(this);
		   
		   break;
	   case TRACK_INFO_DIALOG:
		   // Display the track info
		   
		   LayoutInflater inflater = LayoutInflater.from(this);
		   // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
		   // its scroll offset.
		   trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		   
		   alertBuilder = new AlertDialog.Builder(this);
		   alertDialog = alertBuilder.setTitle(R.string.track_info_dialog_title)
				   					.setView(trackInfoView)
				   					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				   					      // Both the OK button and cancelling clear
				   					      // showingTrackInfo, so the next saved state no longer
				   					      // records the dialog as open.
				   					      public void onClick(DialogInterface dialog, int which) {
				   					    	 showingTrackInfo = false;
				   					      }
				   					})
				   					.setOnCancelListener(
				   							new DialogInterface.OnCancelListener() {
				   								public void onCancel(DialogInterface dialog) {
				   					    	 		showingTrackInfo = false;
				   								}
				   							})
				   					.create();
		   if (alertDialog != null) {
		   		dialog = alertDialog;
		   }
		   
		   break;
	   case WAIT_FOR_TRACK_INFO_DIALOG:
		   // A dialog to display while the track info task is executing
		   
		   progressDialog = new ProgressDialog(this);
		   progressDialog.setMessage(getString(R.string.getting_track_info));
		   progressDialog.setIndeterminate(true);
		   // Cancelling the wait dialog cancels the fetch, forgets the item and removes the
		   // dialog, so the next showDialog builds it afresh.
		   progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
	   						if (trackInfoTask != null) {
	   					    	 trackInfoTask.cancel(true);
	   					    	 trackInfoTask = null;
	   					    	 
	   					    	 pendingTrackItem = null;
	   					    	 
	   					    	 removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
	   					    }
						}
				   });
		   dialog = progressDialog;
		   
		   break;
	   default:
		   dialog = super.onCreateDialog(id);
		   break;
	   }
	   
	   return dialog;
   }

   @Override
   protected void onPrepareDialog (int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // The fields are filled every time the info dialog is shown. Each section appears only when
      // its text is non-empty, and otherwise its heading, divider and text are hidden. An empty
      // title shows the no-title string instead.
      if (id == TRACK_INFO_DIALOG) {
    	  if (showingTrackInfo == true) {
    		  if (trackInfoView != null) {
   	    		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
   	    		if (titleText != null) {
   		    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
   		    			titleText.setText(trackInfoTitle);
   		    		}
   		    		else {
   		    			titleText.setText(getString(R.string.track_has_no_title));
   		    		}
   	    		}
   	    		
   	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
   		    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
   	    		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
   	    		// The artist, album, year, Shoutcast and description blocks all follow the same
   	    		// pattern: show the heading, line and text together, or hide all three.
   	    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
   		    		if (artistHeading != null)
   		    			artistHeading.setVisibility(View.VISIBLE);
   		    		if (artistLine != null)
   		    			artistLine.setVisibility(View.VISIBLE);
   	    			if (artistText != null) {
   	    				artistText.setText(trackInfoArtist);
   			    		artistText.setVisibility(View.VISIBLE);
   	    			}
   	    		}
   	    		else {
   		    		if (artistHeading != null)
   		    			artistHeading.setVisibility(View.GONE);
   		    		if (artistLine != null)
   		    			artistLine.setVisibility(View.GONE);
   	    			if (artistText != null)
   	    				artistText.setVisibility(View.GONE);
   	    		}
   	    		
   	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
   		    	View albumLine = trackInfoView.findViewById(R.id.album_line);
   	    		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
   	    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
   		    		if (albumHeading != null)
   		    			albumHeading.setVisibility(View.VISIBLE);
   		    		if (albumLine != null)
   		    			albumLine.setVisibility(View.VISIBLE);
   	    			if (albumText != null) {
   	    				albumText.setText(trackInfoAlbum);
   			    		albumText.setVisibility(View.VISIBLE);
   	    			}
   	    		}
   	    		else {
   		    		if (albumHeading != null)
   		    			albumHeading.setVisibility(View.GONE);
   		    		if (albumLine != null)
   		    			albumLine.setVisibility(View.GONE);
   	    			if (albumText != null)
   	    				albumText.setVisibility(View.GONE);
   	    		}
   	    		
   	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
   		    	View yearLine = trackInfoView.findViewById(R.id.year_line);
   	    		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
   	    		if (trackInfoYear != null && trackInfoYear.length() > 0) {
   		    		if (yearHeading != null)
   		    			yearHeading.setVisibility(View.VISIBLE);
   		    		if (yearLine != null)
   		    			yearLine.setVisibility(View.VISIBLE);
   	    			if (yearText != null) {
   	    				yearText.setText(trackInfoYear);
   			    		yearText.setVisibility(View.VISIBLE);
   	    			}
   	    		}
   	    		else {
   		    		if (yearHeading != null)
   		    			yearHeading.setVisibility(View.GONE);
   		    		if (yearLine != null)
   		    			yearLine.setVisibility(View.GONE);
   	    			if (yearText != null)
   	    				yearText.setVisibility(View.GONE);
   	    		}
   	    		
   	    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
   		    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
   	    		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
   	    		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
   		    		if (shoutcastHeading != null)
   		    			shoutcastHeading.setVisibility(View.VISIBLE);
   		    		if (shoutcastLine != null)
   		    			shoutcastLine.setVisibility(View.VISIBLE);
   	    			if (shoutcastText != null) {
   	    				shoutcastText.setText(trackInfoShoutcast);
   			    		shoutcastText.setVisibility(View.VISIBLE);
   	    			}
   	    		}
   	    		else {
   		    		if (shoutcastHeading != null)
   		    			shoutcastHeading.setVisibility(View.GONE);
   		    		if (shoutcastLine != null)
   		    			shoutcastLine.setVisibility(View.GONE);
   	    			if (shoutcastText != null)
   	    				shoutcastText.setVisibility(View.GONE);
   	    		}
   	    		
   	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
   		    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
   	    		TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
   	    		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
   		    		if (descriptionHeading != null)
   		    			descriptionHeading.setVisibility(View.VISIBLE);
   		    		if (descriptionLine != null)
   		    			descriptionLine.setVisibility(View.VISIBLE);
   	    			if (descriptionText != null) {
   	    				descriptionText.setText(trackInfoDescription);
   			    		descriptionText.setVisibility(View.VISIBLE);
   			    		// The scroll is posted so it runs after layout. This restores
   			    		// trackInfoScrollY, which was kept across recreation. The offset is
   			    		// restored only when a description is shown.
   			    		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
   			    		if (scrollView != null) {
			    			scrollView.post(new Runnable() {
			    				public void run() {
					                scrollView.scrollTo(0, trackInfoScrollY);
			    				}
			    			});
   			    		}
   	    			}
   	    		}
   	    		else {
   		    		if (descriptionHeading != null)
   		    			descriptionHeading.setVisibility(View.GONE);
   		    		if (descriptionLine != null)
   		    			descriptionLine.setVisibility(View.GONE);
   	    			if (descriptionText != null)
   	    				descriptionText.setVisibility(View.GONE);
   	    		}
   	    	}
   		}
      }
      else if (id == WAIT_FOR_TRACK_INFO_DIALOG) {
    	  // Start the task to retrieve the track info
    	  
    	  final AudioItem item = pendingTrackItem;
    	  // A fetch starts each time the wait dialog is prepared. Live streams read Shoutcast
    	  // metadata, assets read their own file's tags, and anything else is fetched remotely.
    	  // Each path closes the wait dialog, fills the trackInfo fields and opens the info
    	  // dialog.
    	  if (item != null) {
    		  if (item.getType().isLiveStream()) {
    			  pendingTrackItem = item;
    			  
    			  final MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
    					@Override
    					public void onMetadata(ShoutcastInfo info) {
    						removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
    						
    			        	pendingTrackItem = null;
    			        	
    						// The platform line separator puts the song title below the station
    						// name.
    						String lineEnder = System.getProperty("line.separator");
    			        	// Missing or empty metadata gives only the item title and an empty
    			        	// Shoutcast text. Otherwise the song title is added after a blank line
    			        	// when present. For example, "Station X" with song "Tune" becomes
    			        	// "Station X", a blank line, then "Tune".
    			        	if (info != null && info != ShoutcastInfo.empty()) {
    			        		if (info.getSongTitle().length() > 0)
    			        			trackInfoTitle = item.getTitle() + lineEnder + lineEnder + info.getSongTitle();
    			        		else
    			        			trackInfoTitle = item.getTitle();
    			        		// A non-zero status reads as online. The listener, peak, maximum
    			        		// and bitrate lines are filled from format strings, one per line.
    			        		trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnder 
    			        			+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())) + lineEnder
    			        			+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())) + lineEnder
    			        			+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())) + lineEnder
    			        			+ getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate()));
    			        	}
    			        	else {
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
    			        	
    			        	showDialog(TRACK_INFO_DIALOG);
    					}
    			  };
    			  
			      MetadataTask metadataTask = new MetadataTask(metadataListener);
			      
			      trackInfoTask = metadataTask;
			      metadataTask.execute(new String[] { item.getUri() });
    		  }
    		  else {
    			  pendingTrackItem = item;
    			  
    			  TrackInfoListener listener = new TrackInfoListener() {
    				  	public void onTrackInfo(TrackInfo info) {
    				  		removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
    			        	
    			        	pendingTrackItem = null;
    			        	
    			        	trackInfoTitle = item.getTitle();
    			        	if (info != null) {
    			        		trackInfoArtist = info.getArtist();
    			        		trackInfoAlbum = info.getAlbum();
    			        		trackInfoYear = info.getYear();
    			        	}
    			        	else {
    			        		trackInfoArtist = "";
    			        		trackInfoAlbum = "";
    			        		trackInfoYear = "";
    			        	}
    			        	trackInfoShoutcast = "";
    			        	trackInfoDescription = item.getDescription();
    			        	trackInfoScrollY = 0;
    			        	showingTrackInfo = true;
    			        	
    			        	trackInfoTask = null;
    			        	
    			        	showDialog(TRACK_INFO_DIALOG);
    			      }
    			  };
    			  
    			  // The task is stored before it executes, so cancelling the wait dialog or
    			  // destroying the activity can cancel it.
    			  if (item.isAsset()) {
    				  // Asynchronously get the file's track info
    				  AssetInfoTask infoTask = new AssetInfoTask(listener);
    				  trackInfoTask = infoTask;
    				  try {
    					  String m_assetFileName = item.getUri();
    					  
		      			  // The asset path is the playlist folder, a slash and the item's URI. A
		      			  // null or empty folder leaves the URI alone. For example, folder "music"
		      			  // and URI "a.mp3" give "music/a.mp3".
		      			  String folderName = playlist != null ? playlist.getFolder() : PLAYLIST_NAME;
		      			  if (folderName == null || "".equals(folderName) == true)
		      				  ;
		      			  else {
		      				  m_assetFileName = folderName + "/" + m_assetFileName;
		      			  }
    					
    					  // openFd throws IOException when the asset cannot be opened, which sends
    					  // the method to the fallback below.
    					  infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(m_assetFileName) });
    				  } 
    				  catch (IOException e) {
    					e.printStackTrace();
    					
    					trackInfoTask = null;
    					
    					pendingTrackItem = null;
    					
    					// The fallback is posted so that the dialog swap runs after this
    					// onPrepareDialog call returns. It still opens the info dialog, showing
    					// only the title and the description.
    					if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
									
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
							    	showDialog(TRACK_INFO_DIALOG);
								}
							});
    					}
    				  }
    			  } 
    			  else {
    				  // Asynchronously get the remote track info
    				  RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(listener);
    				  trackInfoTask = remoteInfoTask;
    				  remoteInfoTask.execute(new String[] { item.getUri() });
    			  }
    		  }
    	  }
    	  else {
    		  // With no item to look up, the wait dialog is removed on a later main-thread pass
    		  // and a toast reports the failure.
    		  if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
							
							Toast.makeText(Radio97409.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
    	  }
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
   }
   
   /**
    * Checks if the phone is available.
    * 
    * @return True if the device has phone functions.
    */
   private boolean isPhoneAvailable() {
	   // A missing TelephonyManager counts as available. Only a reported PHONE_TYPE_NONE makes the
	   // result false.
	   boolean result = false;

	   TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	   if (telephonyManager != null) {
		   if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			   result = true;
	   }
	   else
		   result = true;
	   
	   return result;
   }
   
   /**
    * Sets as an Android phone ringtone.
    * 
    * @param itemIndex
    *       The index into the playlist of the item to set as a ringtone.
    * @param type
    *       The ringtone type, either ringtone, alarm alert, or notification.
    */
   private void setItemAsSound(int itemIndex, int type) {
	   // See if there is external storage
	   String state = Environment.getExternalStorageState();
	   // Any storage state other than MEDIA_MOUNTED counts as unavailable, and the user gets a
	   // toast naming the sound type instead.
	   boolean mExternalStorageAvailable = true;
	   if (Environment.MEDIA_MOUNTED.equals(state)) {
		     // Nothing to do
	   }
	   else {
		     // Something else is wrong. It may be one of many other states, but all we need
		     // to know is we can neither read nor write.
		     mExternalStorageAvailable = false;
	   }
	   
	   if (mExternalStorageAvailable) {
		   if (playlist != null) {
			   // Get the context menu info
			   AudioItem audioItem = null;
			   if (playlist.isValidIndex(itemIndex))
				   audioItem = playlist.getItem(itemIndex);
			   if (audioItem != null) {
				   // Live streams cannot become sounds. A ringtone also needs phone hardware, but
				   // notification and alarm sounds skip that check.
				   if (audioItem.getType().isLiveStream()) {
					   Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				   }
				   else {
					   // Use an internal service to save the sound
					   if (isPhoneAvailable() == false && type == RingtoneManager.TYPE_RINGTONE) {
						   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					   }
					   else {
						   // SetRingtoneService receives the item, its folder and the sound type.
						   // Its result comes back through SetRingtoneReceiver.
						   Intent downloadIntent = new Intent(this, SetRingtoneService.class);
						   downloadIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
						   downloadIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						   downloadIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
						   startService(downloadIntent);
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
		   Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	   }
   }
   
   /**
    * Returns the descriptive name of the sound type.
    * @param toneType The ringtone type.
    * @return The descriptive name, such as Ringtone or Alarm Sound.
    */
   private String getSoundTypeName(int toneType) {
	   String result;
	   
	   // Throws for any value other than the three RingtoneManager types. setItemAsSound only
	   // passes those three.
	   switch (toneType) {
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
		   throw new IllegalArgumentException("Invalid type: " + toneType);
	   }
	   
	   return result;
   }
   
   /**
    * Returns an intent for sharing a message about the currently playing item.
    * 
    * @return The sharing intent.
    */
   private Intent createShareIntent() {
	   // The text comes from the first source that is available. First comes an active service's
	   // now-playing text plus a shareable URI, then the playlist's current track through
	   // buildTrackText, then a generic listening line with the app name.
	   String nowPlayingText = "";
	   
	   if (audioService != null && audioService.isActive()) {
		   // Get the now playing text from the service
		   String audioService_nowPlayingText = audioService.getNowPlayingText();
		   // The no-track placeholder is not shared as a title. Only a shareable URI can then fill
		   // the text.
		   if (audioService_nowPlayingText != null && audioService_nowPlayingText.length() > 0 && 
				   audioService_nowPlayingText.equals(getString(R.string.no_track)) == false) {
			   nowPlayingText = getString(R.string.listening_to, audioService_nowPlayingText);
		   }
		   
		   // The URI is added after the now-playing text with a space, or is used alone when there
		   // is no text.
		   AudioItem cacheInfo = audioService.getCurrentItem();		
		   if (cacheInfo != null && cacheInfo.hasShareableUri() == true) {
			   if (nowPlayingText.length() > 0)
				   nowPlayingText = nowPlayingText + " ";
			   nowPlayingText = nowPlayingText + cacheInfo.getUri();
		   }
	   }
	   else if (playlist != null) 
		   if (playlist.getCurrentIndex() != -1) {
			   // buildTrackText already wraps its text in the listening format, so it is not
			   // wrapped a second time here.
			   nowPlayingText = buildTrackText(playlist.getCurrentItem());
		   }
	   
	   // An empty result from all sources falls back to the app name line.
	   if (nowPlayingText.length() == 0)
		   nowPlayingText = getString(R.string.listening_to, 
							ThemeHelper.getAppName(this, themeId));
	   
	   Intent intent = new Intent(Intent.ACTION_SEND);
	   if (intent != null) {
		   intent.setType("text/plain");
		   intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
	   }

	   return intent;
   }
   
   /**
    * Formats the now playing text for a message about an item.
    * 
    * @param item The item to get share text for.
    * @return The share text.
    */
   private String buildTrackText(AudioItem item) {
	   // For example, title "Song", artist "Band", no album and year "1999" give "Song (Band,
	   // 1999)". The URI follows if it is shareable, and the whole text is wrapped in the
	   // listening format. A null item wraps an empty string.
	   String nowPlayingText = "";
	   
	   if (item != null) {
		   nowPlayingText = item.getTitle();
		   // A missing title falls back to the URI with no parentheses, or to an empty string.
		   if (nowPlayingText != null && nowPlayingText.length() > 0) {		
			   String artist = item.getArtist();
			   String album = item.getAlbum();
			   String year = item.getYear();
			   
			   boolean hasArtist = false;
			   if (artist != null && artist.length() > 0)
				   hasArtist = true;
			   boolean hasAlbum = false;
			   if (album != null && album.length() > 0)
				   hasAlbum = true;
			   boolean hasYear = false;
			   if (year != null && year.length() > 0)
				   hasYear = true;
			   // The parts are joined with ", " in the order artist, album, year, skipping any
			   // that are empty. So album and year alone give "(Album, 1999)".
			   if (hasArtist || hasAlbum || hasYear) {
				   nowPlayingText = nowPlayingText + " (";
				   if (hasArtist) {
					   nowPlayingText = nowPlayingText + artist;
					   if (hasAlbum) {
						   nowPlayingText = nowPlayingText + ", " + album;
					   }
					   if (hasYear) {
						   nowPlayingText = nowPlayingText + ", " + year;
					   }
				   }
				   else if (hasAlbum) {
					   nowPlayingText = nowPlayingText + album;
					   if (hasYear) {
						   nowPlayingText = nowPlayingText + ", " + year;
					   }
				   }
				   else if (hasYear) {
					   nowPlayingText = nowPlayingText + year;
				   }
				   nowPlayingText = nowPlayingText + ")";
			   }
			   
			   if (item.hasShareableUri() == true) {
				   if (nowPlayingText.length() > 0)
					   nowPlayingText = nowPlayingText + " ";
				   nowPlayingText = nowPlayingText + item.getUri();
			   }
		   }
		   else {
			   // Backup, use the file name
			   String assetFileName = item.getUri();
			   if (assetFileName != null && assetFileName.length() > 0)
				   nowPlayingText = item.getUri();
			   else
				   nowPlayingText = "";
		   }
	   }

	   return getString(R.string.listening_to, nowPlayingText);
   }
   
   @Override
   public void onClick(View v) {
	   if (v != null) {
		   int id = v.getId();
		   // Play hands the playlist to the service and sends its current index, or 0 if there is
		   // no playlist. Playback therefore resumes on this screen's list even if the service
		   // held another one.
		   if (id == R.id.play) {
				// Start/resume streaming to the player
			   if (audioService != null) {
				   // Pass the current playlist to the audio service
				   audioService.setPlaylist(playlist);
				   audioService.syncPlaylist();
				   
				   // Instantiate an intent to pass the album info to the playback service
				   Intent playIntent = new Intent(audioService.getPlayAction(), null, 
				                                  this, audioService.getClass());
				   // A current index of -1 is passed on as is, and the service decides what to do
				   // with it.
				   playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", 
						   					playlist != null ? playlist.getCurrentIndex() : 0);
				   playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
				   startService(playIntent);
			   }
		   }
		   else if (id == R.id.pause) {
			   if (audioService != null) {
				   startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			   }
		   }
		   else if (id == R.id.stop) {
			   if (audioService != null) {
				   startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			   }
		   }
		   else if (id == R.id.prev) {
			  // When the service holds this playlist, the service moves to the previous track.
			  // Otherwise only the screen's current index moves and the list redraws, without
			  // starting playback.
			  if (isServicePlaylist()) {
		   		   // Start the service
		   		   startService(new Intent(this.audioService.getPreviousAction(), 
	                           null, this, this.audioService.getClass()));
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
		   else if (id == R.id.next) {
			  // Next works the same way as previous. Off the service, it advances in MANUAL mode,
			  // which the playlist may treat differently from an automatic advance.
			  if (isServicePlaylist()) {
		   		   // Start the service
		   		   startService(new Intent(this.audioService.getNextAction(), 
	                            null, this, this.audioService.getClass()));
			  }
			  else {
				  if (playlist != null) {
					  playlist.advance(Playlist.AdvanceMode.MANUAL);
					  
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
		   else if (id == R.id.indicator_shuffle_box) {
			   // The toggle reads the current mode through getPlaylistMode. SEQUENTIAL switches to
			   // SHUFFLE, and any other mode switches to SEQUENTIAL.
			   if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				   setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
						   			getString(R.string.audio_shuffle_is_on));
			   }
			   else {
				   setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
						   			getString(R.string.audio_shuffle_is_off));
			   }
		   }
		   else if (id == R.id.indicator_repeat_box) {
			   // Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
			   // with a toast naming the new mode.
			   Playlist.RepeatMode repeatMode = getRepeatMode();
			   switch (repeatMode) {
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
   
   /**
    * Before the menu exists the request is only recorded. onCreateOptionsMenu then shows the
    * spinner and clears the flag.
    */
   private void showRefreshProgress() {
	   if (refreshMenuItem != null) {
		   refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		   startProgressWhenReady = false;
	   }
	   else
		   startProgressWhenReady = true;
   }
   
   /**
    * Clears the flag even without a menu item, so a later onCreateOptionsMenu does not start a
    * spinner that is no longer wanted.
    */
   private void hideRefreshProgress() {
	   if (refreshMenuItem != null)
		   refreshMenuItem.setActionView(null);
	   startProgressWhenReady = false;
   }
   
   private void refreshPlaybackUi() {
	   // Does nothing unless the service holds this playlist. The title is rewritten only when
	   // trackTitleView is null, so a title set by a broadcast is not overwritten.
	   if (audioService != null && isServicePlaylist() == true) {		   
		   if (audioService.isActive()) {
			   if (trackTitleView == null) {
				   setTrackTitle(audioService.getNowPlayingText());
			   }
			   
			   // -1 means the service has no position, and the time shows 0:00.
			   int position = audioService.getPosition();
			   if (position != -1) {
				   setTimeText(TimeFormatter.format(position));
			   }
			   else {
				   setTimeText("0:00");
			   }
			   
			   // While playing, the updater run pending on the time view is replaced by a new one.
			   if (audioService.isPlaying()) {
				   if (currentTimeView != null) {
					   currentTimeView.removeCallbacks(positionUpdater);
					   // A one-second delay, the same period at which positionUpdater reposts
					   // itself.
					   currentTimeView.postDelayed(positionUpdater, 1000);
				   }
			   }
		   }
		   else {
			   // No current track
			   setTimeText("0:00");
		   }
		   
		   // Passing isPlaying lets updatePlayButtons show pause while playing and play otherwise.
		   updatePlayButtons(audioService.isPlaying());
	   }
   }
   
   /**
    * Asks the manager for the saved playlist. It answers with PLAYLIST_LOADED, or with
    * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
    */
   private void loadPlaylist(long cacheAgeLimit) {
	   // Ask the playlist manager to load the locally saved playlist
       Intent intent = new Intent("com.selrinex.Radio97409.PlaylistManager.action.LOAD", null, 
              			this, Radio97409_PlaylistManager.class);
       intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
       // onCreate passes 0 while track info is showing or pending, and the one-day limit
       // otherwise.
       intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAgeLimit);
       
       startService(intent);
	}
   
   /**
    * The manager saves whatever playlist it holds as current, so that is set before the SAVE
    * intent starts. PLAYLIST_SAVED needs no action here.
    */
   private void savePlaylist() {
	   // Ask the playlist manager to save the playlist locally
       Intent intent = new Intent("com.selrinex.Radio97409.PlaylistManager.action.SAVE", null, 
              			this, Radio97409_PlaylistManager.class);
       intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
       
       // Manually set the current playlist
       Radio97409_PlaylistManager.setCurrentPlaylist(playlist);
       
       startService(intent);
   }
   	   
   /**
    * The pause button shows only while the service is playing this screen's playlist. In every
    * other case the play button shows. The buttons are looked up again if onCreate did not find
    * them.
    */
   private void updatePlayButtons(boolean isPlaying) {
	   boolean showPlay = true;

	   if (isPlaying == true && isServicePlaylist() == true)
		   showPlay = false;
	   else
		   showPlay = true;
	   
	   // Toggle the visibility of the play and pause buttons
	   if (playButton == null)
		   playButton = (ImageButton)findViewById(R.id.play);
	   if (playButton != null) {
			   if (showPlay == false)
				   playButton.setVisibility(View.GONE);
			   else
				   playButton.setVisibility(View.VISIBLE);
	   }
	   if (pauseButton == null)
		   pauseButton = (ImageButton)findViewById(R.id.pause);
	   if (pauseButton != null) {
		   	if (showPlay == false)
		   		pauseButton.setVisibility(View.VISIBLE);
		   	else
		   		pauseButton.setVisibility(View.GONE);
	   }
   }
   
   /**
    * While the service is playing, this reposts itself every 1000 ms, on the seek bar if present
    * or otherwise on the time view. A position of -1 shows 0:00. It stops reposting once the
    * service is no longer playing.
    */
   private Runnable positionUpdater = new Runnable() {
		   @Override
		   public void run() { 
			   if (audioService != null) {
				   // Get the current position and update the UI
				   if (seekBar != null) {
					   int position = audioService.getPosition();
					   if (position != -1) {
						   seekBar.setProgress(position);
						   setTimeText(TimeFormatter.format(position));
					   } else {
						   seekBar.setProgress(position);
						   setTimeText("0:00");
					   }
				
					   // Checking isPlaying after the update lets the last tick show the final
					   // position before the loop ends.
					   if (audioService.isPlaying()) {
						   seekBar.postDelayed(positionUpdater, 1000);
					   }
				   } else {
					   // No seek bar
					   int position = audioService.getPosition();
					   if (position != -1) {
						   setTimeText(TimeFormatter.format(position));
					   }
					   else {
						   setTimeText("0:00");
					   }

					   if (audioService.isPlaying()) {
						   currentTimeView.postDelayed(positionUpdater, 1000);
					   }
				   }
			   }
		   }
	   };

   private void showToast(String message) {
	   if (message != null && message.length() > 0) {
		   // A single Toast is reused, so a new message replaces the text of the one on screen
		   // instead of waiting behind it.
		   if (toast == null)
			   toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		   if (toast != null) {
			   toast.setText(message);
			   toast.show();
		   }
	   }
   }
   
   private void setTimeText(String text) {
	   // The time view is looked up lazily, because onStop and the broadcast handlers may run
	   // before it was first found.
	   if (currentTimeView == null) {
		   currentTimeView = (TextView)findViewById(R.id.time_current);
	   }
	   if (currentTimeView != null) {
		   currentTimeView.setText(text);
	   }
   }
   
   /**
    * statusText is recorded even when no title view exists. It is saved in the bundle and compared
    * against the no-track string by the receivers.
    */
   private void setTrackTitle(String nowPlayingText) {
	   statusText = nowPlayingText;
	   
	   if (trackTitleView == null) {
		   trackTitleView = (TextView)findViewById(R.id.track_title);
	   }
	   if (trackTitleView != null) {
	       trackTitleView.setText(nowPlayingText);
	   }
   }
}
