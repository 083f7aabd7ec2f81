/*
 * Lists radio tracks and drives their playback through a bound AudioService. Commands go out as
 * service intents, and the title, elapsed time, seek bar and play/pause buttons are redrawn from
 * the service's broadcasts and a once-a-second poll. The playlist is either built at once from
 * string-array resources or, when expandable, loaded, expanded and saved as JSON by
 * Radio97413_PlaylistManager. That manager's results come back through its static current playlist
 * and the broadcasts PlaylistManagerReceiver handles. onStart binds the service and registers
 * three receivers, and onStop undoes them. A context-menu track-info request passes through a
 * progress dialog and a background task to an info dialog.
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
 * Tapping a row plays that track, and long-pressing one opens a context menu of per-track actions.
 * onCreate makes this activity the click listener of the play, pause and stop buttons. onClick
 * also handles the previous, next, shuffle and repeat ids whenever a click for one of them is
 * routed here.
 */
public class Radio97413 extends SherlockListActivity implements View.OnClickListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance shares one resolver. onCreate asks it for the "list" entry, which
     * is passed to the action bar setup.
     */
    private static ThemeHelper.ThemeResolver sHelper = new ThemeHelper.ThemeResolver();

    /**
     * -1 means not yet resolved. onCreate fills it once from ThemeHelper, and the same id is
     * reapplied to the action bar on each onStart and used for the app name in share texts.
     */
    int themeId = -1;

    /**
     * Keys in the activity's private preferences. savePosition writes all four on each pause, and
     * refreshList reads the list index and top back to restore the scroll.
     */
    private static final String KEY_PLAYLIST_STATUS = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_LIST_TOP = "listTop";

    /**
     * Despite its name, this bundle key holds the AudioItem whose info is being fetched, not a
     * flag. Its presence on restore means a lookup was in flight.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    
    /**
     * Bundle keys for the refresh-spinner, menu, title and track-info dialog state.
     * onSaveInstanceState writes these and onCreate reads them back.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Replaced on every onStart with the play mode from PodcastPreferences, so this default only
     * holds before the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. The track-info flow first shows
     * DIALOG_PROGRESS_ID, and its listener then shows DIALOG_TRACK_INFO_ID.
     */
    static final int DIALOG_ABOUT_ID = 0;
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Added to each list position to get the playlist index in onListItemClick and in both
     * context-menu methods.
     */
    private int listOffset;
    /**
     * The playlist shown in the list. It is null until built or loaded, and when the load or
     * expansion finishes the receiver replaces it with the manager's instance.
     */
    private Playlist playlist;

    /**
     * ListView scroll state captured when instance state is saved or restored. onResume applies it
     * once and then clears it, so later resumes keep the live scroll.
     */
    private Parcelable listState;

    private CacheLoadTask pendingCallback;

    /**
     * Set from Playlist.isExpandable. It decides whether onCreate loads through the playlist
     * manager or builds the list directly, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    
    /**
     * Whether the options menu keeps its refresh item. It is saved across recreation because it is
     * computed only on a fresh create while the manager is busy, or when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True only after a fresh create. The first point where both the playlist and the service
     * exist, in refreshList or onServiceConnected, may queue track 0 and then clears it.
     */
    private boolean needsInitialLoad;
    /**
     * Records a request to show the refresh spinner made before the menu's refresh item exists.
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;
    
    /**
     * The menu's refresh item. It stays null until the options menu is created and again whenever
     * needRefreshAction removes the item.
     */
    private MenuItem refreshItem;

    /**
     * Set when the framework asks for a non-configuration instance, and cleared again on each
     * pause.
     */
    private boolean retainingConfig;

    /**
     * True while the track-info dialog is on screen. It is set by the lookup listeners and cleared
     * by the dialog's OK button or cancel, and it is saved so a recreated activity reshows and
     * refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track-info dialog, filled by the lookup listeners and read by
     * onPrepareDialog. trackInfoItem is non-null only while a lookup is pending, and trackInfoTask
     * holds the running lookup so it can be cancelled.
     */
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. onCreate
     * restores it, and the Stopped and now-playing handlers compare it with the no-track string.
     */
    private String statusText;

    /**
     * Looked up lazily by setTimeText, setTrackTitle and the receiver. onStop and playTrack null
     * titleView on purpose, because updateNowPlaying rewrites the title only when titleView is
     * null.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    private ImageView artView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches for the context menu and the options menu. onCreateContextMenu adds an
     * entry only when its flag is set, onContextItemSelected checks the same flags again, and
     * shareMenuEnabled false removes the share item from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;

    /**
     * Phase of the elapsed-time blink. It is flipped on every tick, so the time view alternates
     * between hidden and shown.
     */
    private boolean blinkOn = false;

    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * serviceBinding is set as soon as bindService is requested and serviceBound once the
     * connection arrives. onStart checks both, so a bind still in progress is not requested a
     * second time. onStop clears both after unbinding.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private boolean cacheBound;

    /**
     * Posts work to the main thread. The track-info code uses it so dialog changes run after
     * onPrepareDialog has returned.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Cancelled and cleared in onStop. A cancelled task skips its list redraw.
     */
    private CacheSyncTask syncTask;

    /**
     * A non-null receiver is registered. onStart creates and registers each one only when it is
     * null, and onStop unregisters it and sets it back to null, so the two stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Rotation of the default display, recorded in onCreate. It stays -1 when there is no display.
     */
    private int displayRotation = -1;

    // Toggles the elapsed time view on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView may still be null because setTimeText finds it lazily. With blinkOn
            // false the view is hidden and the flag becomes true, so the next tick shows it again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the screen and decides how the playlist arrives. If the playlist manager is already
     * loading or expanding, this waits for its broadcasts. If the playlist is expandable, it asks
     * the manager to load the saved copy. Otherwise it builds the playlist directly and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate progress indicator
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub may be absent from the layout, and then the screen runs without
        // controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated controls keep their own ids, so the later findViewById calls
            // for play, pause, stop and the track title still find them.
            stub.setInflatedId(View.NO_ID);
            View progressIndicator = stub.inflate();
            if (progressIndicator == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) progressIndicator.findViewById(R.id.track_title);
                if (titleView != null) {
                    // A rejected color string leaves the title's default color in place.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {}
                }
            }
        }

        // Each button is optional. A missing one simply gets no listener, and
        // updatePlayPauseButtons looks it up again later.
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

        // Resolved only while still -1, so a theme id already present is kept.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, sHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row now calls onCreateContextMenu.
        registerForContextMenu(listView);

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A pending lookup counts as fetching, and so does an open info dialog. Either one
            // makes the playlist load below use a maximum age of 0.
            gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Puts the last status line back into the title view right away, before the service
            // reports anything.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);           
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        
        // Only a fresh start, not a recreation, may auto-queue track 0.
        needsInitialLoad = savedInstanceState == null;

        // While the manager is already working, no second request is sent, and the result arrives
        // later through PlaylistManagerReceiver. On a recreation the flags restored from the
        // bundle are kept instead of being recomputed.
        if (Radio97413_PlaylistManager.isLoadingOrExpanding(this)) {
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio97413_track_types, R.array.Radio97413_track_files);
        		needRefreshAction = playlistExpandable;
        	}
            // Only an expansion shows the spinner. The call is deferred through
            // startProgressWhenReady if the menu does not exist yet.
            if (Radio97413_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }    		
    	} else {
            // When the manager is idle, expandable playlists are loaded from the saved JSON file,
            // and other playlists are built from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97413_track_types, R.array.Radio97413_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
        		// The maximum age is 0 ms while track info is showing or being fetched, and
        		// otherwise 24*60*60*1000 = 86,400,000 ms, which is one day.
        		loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000);
            }
            else {
                // The folder, four resource arrays, shuffle mode, repeat OFF and the owner class
                // name go into the builder, and refreshList shows the result at once.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setFolder("Radio97413/radio_playlist_464585_378700_97413")
                    .setResources(this, R.array.Radio97413_track_files, R.array.Radio97413_track_titles, R.array.Radio97413_track_descriptions, R.array.Radio97413_track_types)
                    .setLoadMode(LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                
                refreshList(listView);
    		}    		
    	}
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Read on every start, so a mode changed elsewhere takes effect without recreating the
        // activity.
        streamType = PodcastPreferences.getPlayMode(this);

        // Rebind to service
        if (!serviceBound
        	&& !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered once per start. Any of these actions, combined with the
        // default category, reaches it.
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
            IntentFilter intentFilter = new IntentFilter("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selrinex.Radio97413.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Get the latest state in case it has changed while we were stopped
        updateNowPlaying();
    }

    /**
     * Only an expandable playlist is refreshed on return. EXPANDED status runs the expansion
     * again, SAVED status reloads the file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97413_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the scroll captured at save or restore time, then clears it so the state is
        // applied only once.
        if (listState != null) {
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
        LifecycleHelper.onPause(this);
        super.onPause();
        // Saves the scroll position and playlist state on every pause, so refreshList can put the
        // list back where it was.
        savePosition();
        retainingConfig = false;
    }

	@Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves unless the manager is already saving or expanding. An expansion was started with
        // SAVE_AFTER_EXPANDING and saves on its own.
        if (playlistExpandable
        	&& !Radio97413_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache reconciliation, since its results would redraw a list that is no longer
        // visible.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Clears both binding flags, so the next onStart binds again.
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
        // updateNowPlaying starts the progress updates again on the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping these references makes the next updateNowPlaying re-find the title view and
        // rewrite the title.
        titleView = null;
        seekBar = null;
        // Also clears any pending spinner request, so a recreated menu does not start one.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Cancelling the lookup stops its listener from showing dialogs on a destroyed activity.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        
        // Releases the art view's drawables with the activity.
        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being replaced for a configuration change. onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // The scroll state is kept both in the bundle and in the field, so onResume can reapply it
        // even without a restore call.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The item is present only while a lookup is in flight, and onCreate reads its presence as
        // a pending lookup.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);           
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. The empty playlist built here carries only the folder, modes and owner. It is
     * handed over through the manager's static current playlist, because the intent carries only
     * resource ids and the file name. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97413_PlaylistManager.class);
        Playlist pl = new Playlist.PlaylistBuilder(this)
	        .setFolder("Radio97413/radio_playlist_464585_378700_97413")
	        .setLoadMode(LoadMode.AUTOMATIC)
	        .setShuffleMode(getShuffleMode())
	        .setRepeatMode(RepeatMode.OFF)
	        .setOwner(getClass().getName())
	        .build();
        // If the builder returns nothing, no request is sent, and the list is redrawn from the
        // current playlist.
        if (pl != null) {
	        Radio97413_PlaylistManager.setCurrentPlaylist(pl);
	        intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97413_track_files);
	        intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97413_track_titles);
	        intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97413_track_descriptions);
	        intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97413_track_types);
	        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97413_playlist.json");
	        // Lets the manager write the file itself once it has expanded, which is why onStop
	        // skips its own save while an expansion is running.
	        intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        showRefreshProgress();
        }
        else {
            // Error :-(
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
     * then restores the saved scroll and, on a fresh start, may queue the first track.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97413));
            } else {
                PlaylistAdapter plArrayAdapter = (PlaylistAdapter) getListAdapter();
                if (plArrayAdapter != null) {
                    plArrayAdapter.setPlaylist(playlist);
                }
            }
            // Falls back to index 0 with top offset 0, the head of the list, when nothing has been
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(KEY_LIST_INDEX, 0);
                int top = prefs.getInt(KEY_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Both the playlist and the service must exist. Whichever of refreshList and
            // onServiceConnected sees both first does this once.
            if (needsInitialLoad
                && (playlist != null) 
                && (audioService != null)) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 is queued only when the service is stopped, or paused on a different
                // playlist. A session already on this playlist is left alone.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Makes the position current in the local playlist, hands that playlist to the service, and
     * sends a play intent carrying the index. The adapter is expected to hold the same list, since
     * its item at the position decides whether anything is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Nothing is sent to the service when the adapter has no item here or the service is not
        // bound yet.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if ((item != null)
        	&& (audioService != null)) {
            // Gives the service this playlist before the play intent, so the index refers to this
            // list. Auto-play is turned off.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateNowPlaying to rewrite the title for the new track.
            titleView = null;
            // Reusing the play intent to bind lets onServiceConnected refresh the screen once the
            // service is connected. An existing connection refreshes the screen at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);                
            }
            else {
                updateNowPlaying();                	
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View itemView, int position, long id) {
        // List position plus offset gives the playlist index. For example, position 3 with offset
        // 0 gives index 3. Negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, itemView, position, id);
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // Applies the mode to the service and to the local playlist separately, since the two may
        // be different objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Stored by enum name in the shared "com.selrinex.AudioActivity" preferences,
        // after both the service and the local playlist are updated.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu callers pass null and get no toast, while the on-screen repeat box passes a message
        // to show.
        if ((message != null)
        	&& (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates both the local playlist and the service's playlist object, then stores the mode
     * name. getShuffleMode takes the mode from the playlist or the service, not from this
     * preference.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        // The service's playlist may be the same object as the local one after onServiceConnected
        // adopts it. Setting the mode twice is then harmless.
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.setShuffleMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null)
        	&& (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Takes the local playlist's mode first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
            	mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private RepeatMode getRepeatMode() {
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and its pixel offset, so setSelectionFromTop can restore a
     * partly scrolled row. It also stores the playlist's player state name and current index when
     * a playlist exists.
     */
    private void savePosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // For example, row 5 scrolled 30 px off the top stores index 5 and top -30. An empty list
        // stores top 0.
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt(KEY_LIST_INDEX, listIndex);
                prefsEditor.putInt(KEY_LIST_TOP, top);
                if (playlist != null) {
                    prefsEditor.putString(KEY_PLAYLIST_STATUS, playlist.getPlayerState().name());
                    prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Inflates the radio menu, then the default menu. The share and refresh items are removed when
     * their flags are off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share provider gets its intent once, when the menu is built, so it describes the
        // track playing at that moment.
        if (shareMenuEnabled) {
	        MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
	            ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
	            if (shareProvider != null) {
	                shareProvider.setShareHistoryFileName("share_history.xml");
	                shareProvider.setShareIntent(createShareIntent());
	            }
	        }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only now, so a spinner requested earlier through
        // startProgressWhenReady is started here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	showRefreshProgress();
            }
        }
        else {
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
    	// Shuffle choices leave handled false, and the repeat choices stay unhandled without a
    	// playlist. Both then also go to ThemeHelper.handleOptionsItem and the superclass.
    	boolean handled = false;
        switch (item.getItemId()) {
        
            // Saves the scroll first, so the list returns to the same spot after the expanded
            // playlist replaces it.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                startActivity(createShareIntent());
                handled = true;
                break;
            }
            // Shuffle changes reach the playlist and the service here, but no toast is shown.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat choices act only when a playlist exists.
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
            // This screen reports that there is no current track to jump to.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds the same playlist by isSamePlaylist, even when it is a different
     * object. The receivers, the play/pause buttons and the skip buttons are all gated on this.
     */
    private boolean isPlaylistActive() {
    	boolean isActive = false;
    	if ((audioService != null) && (playlist != null)) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist());
    	}
    	return isActive;
    }

    /**
     * Each menu item's group id names its action, and its item id is the list position.
     * onContextItemSelected adds listOffset back to get the playlist index. Nothing is added for
     * an index the playlist rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (    (playlist != null) 
        	&& playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Group 6 opens track info, and it is offered only when an item exists at this
                // index.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice also needs a phone radio, so devices without one do not see it.
            if (ringtoneEnabled
                && hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action, and the item id, which is a list position, plus listOffset
     * gives the playlist index. An invalid position goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // Items added by onCreateContextMenu use the list position as their id.
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {
            index += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
            	case 1: {
            		if (ringtoneEnabled) {
            			setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
            		}
            		break;
            	}
            	case 2: {
            		if (notificationEnabled) {
            			setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            		}
            		break;
                }
            	case 3: {
            		if (alarmEnabled) {
            			setItemAsSound(index, RingtoneManager.TYPE_ALARM);
            		}
            		break;
                }
            	case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {                        
                                String text = describeItem(currentItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                // Error :-(
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Error :-(
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
            	}
                // Stores the item and shows the progress dialog. Preparing that dialog starts the
                // actual lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            currentItem.getType().isLiveStream();
                            trackInfoItem = currentItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;
                }
                // Only cacheable, non-live items are downloaded, and they play once fetched. A
                // bound cache service is called directly. Otherwise a DOWNLOAD intent with the URI
                // and AUTOPLAY true starts the cache service.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                        	if (audioItem.isCacheable()
                            	&& !audioItem.getType().isLiveStream()) {
                        		if (cacheService != null) {
                        			cacheService.downloadItem(audioItem.getUri(), false, true);
                        		} else {
                                    Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                    startService(intent);
                        		}
                        	}
                        }
                    }
                    break;
                }
                // The same download path as the group above, but with auto-play off.
                case 12: {
                    if (playlist != null) {
                    	AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                        	if (audioItem.isCacheable()
                            	&& !audioItem.getType().isLiveStream()) {
                        		if (cacheService != null) { 
                        			cacheService.downloadItem(audioItem.getUri(), false, false);
                        		}
                                else {
                                    Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                    startService(intent);
                        		}
                        	}
                        }
                    }
                    break;
                }
                // Cancelling works only through a bound cache service. There is no intent fallback
                // here.
                case 13: {
                    if ((playlist != null)
                        && (cacheService != null)) {
                    	AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                        	cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the chosen track.
                case 14: {
                    playTrack(index);
                    break;
                }
                case 15: {
                    playTrack(index);
                    break;
                }
                // Pause and stop act only on the track the service is playing from this playlist.
                // Any other index is ignored.
                case 16: {
                    if (audioService != null) {
                        if ((playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        } 
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if ((playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        } 
                    }
                    break;
                }
                // For the current track of the active playlist, resets the service position and
                // the cached byte count to 0. For any other track it only resets the byte count,
                // which needs the cache service. The list is redrawn only when something was
                // reset.
                case 18: {
                    if ((audioService != null)
                        && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) cacheService.setBytes(playlist.getUri(index), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(index), 0);                        
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass's answer directly rather than counting as
                // handled.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Each dialog is created once per id and then reused until removeDialog. The lookup code
     * removes the progress dialog after every lookup, so that dialog is rebuilt each time, while
     * the info dialog is reused and refilled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;

        switch (id) {
            case DIALOG_ABOUT_ID: {
                dialog = DialogFactory.create(this);
                break;
            }
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill the dialog and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                    	// Clearing the flag stops a recreated activity from reopening the dialog.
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
            }
            case DIALOG_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, drops the pending item and removes the dialog, so
                // the next request rebuilds it. The cancel does nothing when no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                   });			
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
		return dialog;
    }

    /**
     * For the info dialog, fills each section from the track fields. For the progress dialog,
     * starts a lookup each time it is shown: stream metadata for live streams, asset or remote tag
     * reading otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Content is filled only when a lookup has finished and set showingTrackInfo.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing or empty title shows the no-title string instead.
                            if ((trackTitle != null)
                            	&& (trackTitle.length() > 0)) {
                            	textView.setText(trackTitle);
                            }
                            else {
                            	textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream metadata and description follow the same
                        // rule. A non-empty value shows its heading, divider line and text, and an
                        // empty or null value hides all three with GONE so no blank section
                        // remains.
                        if ((trackArtist != null)
                        	&& (trackArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                        	    artistText.setText(trackArtist);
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
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null)
                            && (trackAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                        	    albumText.setText(trackAlbum);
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
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null)
                            && (trackYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                        	    yearText.setText(trackYear);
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null)
                            && (trackShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                            	shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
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
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null)
                            && (trackDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                            	descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Posting the scroll lets the dialog lay out its text first, so
                                // the restored offset can be reached. After a fresh lookup
                                // trackInfoScrollY is 0. The scroll is restored only when a
                                // description is present.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final Runnable scrollTask = new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    };                                                                
                                    scrollView.post(scrollTask);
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
                break;
            }
            // The lookup starts every time the progress dialog is prepared, and it reads the item
            // chosen in the context menu.
            case DIALOG_PROGRESS_ID: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are asked for their current metadata rather than file tags.
                    if (item.getType().isLiveStream()) {
                        trackInfoItem = item;
                        // Runs when the metadata arrives. It closes the progress dialog, clears
                        // the pending item and task, fills the fields and opens the info dialog.
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadata(ShoutcastInfo info) {
                            	removeDialog(DIALOG_PROGRESS_ID);
                                trackInfoItem = null;
                                if ((info != null) && (info != ShoutcastInfo.empty())) {
                                    String lineEnd = System.getProperty("line.separator");
                                    // With a song title the heading becomes the item title, a
                                    // blank line, then the song. For example, "Station" and "Song"
                                    // give "Station", an empty line and "Song".
                                    if (info.getSongTitle().length() > 0) {
                                        trackTitle = item.getTitle() + lineEnd + lineEnd + info.getSongTitle();
                                    } else {
                                        trackTitle = item.getTitle();
                                    }
                                    // Builds five lines joined by the system line separator:
                                    // online or offline status (online for any status other than
                                    // 0), current and unique listeners, peak listeners, maximum
                                    // listeners and bitrate.
                                    trackShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnd
                                                   + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lineEnd
                                                   + getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineEnd
                                                   + getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineEnd
                                                   + getString(R.string.metadata_bitrate, info.getBitrate());
                                } else {
                                	trackTitle = item.getTitle();
                                	trackShoutcast = "";
                                }
                                // The file-tag fields are cleared, so values from an earlier
                                // lookup do not show under a stream.
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                                trackDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO_ID);
                            }
                        };
                        MetadataTask mdTask = new MetadataTask(listener);
                        trackInfoTask = mdTask;
                        mdTask.execute(item.getUri());
                    }
                    else {
                        // One listener serves both the asset and the remote lookup. It fills
                        // title, artist, album and year, blank when no info was read, and opens
                        // the info dialog.
                        trackInfoItem = item;
                        { 
                            final TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                	removeDialog(DIALOG_PROGRESS_ID);
                                    trackInfoItem = null;
                                    trackTitle = item.getTitle();
                                    if (trackInfo != null) {
                                        trackArtist = trackInfo.getArtist();
                                        trackAlbum = trackInfo.getAlbum();
                                        trackYear = trackInfo.getYear();
                                    } else {
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                    }
                                    trackShoutcast = "";
                                    trackDescription = item.getDescription();
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    trackInfoTask = null;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            };
                            // Assets are read through a file descriptor from the APK. Other URIs
                            // go to the remote task.
                            if (item.isAsset()) {
                            	AssetInfoTask ta = new AssetInfoTask(listener);
                                trackInfoTask = ta;
                                try {
                                	String url = item.getUri();
                                	// Without a playlist, the fixed radio folder is used.
                                	String folder = playlist != null ? playlist.getFolder() : "Radio97413/radio_playlist_464585_378700_97413";
                                	// Prefix the playlist folder when one is set
                                	String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                                    // For a folder "music" and URI "a.mp3", the asset opened is
                                    // "music/a.mp3". A null or empty folder opens "a.mp3" as it
                                    // is.
                                    AssetFileDescriptor afd = getAssets().openFd(path);
                                    ta.execute(afd);
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    // Posted so the progress dialog is removed and the info dialog
                                    // shown only after onPrepareDialog has returned.
                                    if (uiHandler != null) {
                                        final Runnable fallbackTask = new Runnable() {
                                            @Override
                                            public final void run() {
                                            	removeDialog(DIALOG_PROGRESS_ID);
                                                trackInfoItem = null;
                                                trackInfoTask = null;
                                                trackTitle = item.getTitle();
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                                trackShoutcast = "";
                                                trackDescription = item.getDescription();                                
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO_ID);
                                            }
                                        };
                                        uiHandler.post(fallbackTask);
                                    }
                                }
                            } else {
                            	// The remote task gets the item's URI and reports through the
                            	// shared listener.
                            	RemoteTrackInfoTask ri = new RemoteTrackInfoTask(listener);
                                trackInfoTask = ri;
                                ri.execute(item.getUri());
                            }
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up. The progress dialog is
                    // closed and a toast is shown, both after preparation returns.
                    if (uiHandler != null) {
                        Runnable toastTask = new Runnable() {
                            @Override
                            public final void run() {
                            	removeDialog(DIALOG_PROGRESS_ID);
                                Toast.makeText(Radio97413.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        };
                        uiHandler.post(toastTask);
                    }		    	
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Used to hide or refuse the ringtone option on devices without a phone radio.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE, as on a device without telephony, means no phone service.
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // A missing telephony manager counts as having a phone, so the ringtone option is not
            // hidden on that ground.
            result = true;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist and a valid item, not a live stream,
     * and phone service for ringtones. It then starts SetRingtoneService with the item, the
     * playlist folder and the sound type. Each failed check shows its own toast and stops.
     */
    private void setItemAsSound(int index, int type) {
        // Any state other than MEDIA_MOUNTED, such as a read-only or shared card, stops here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
        	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if ((  item != null)
                	&& item.getType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Only ringtones need phone service. Notification and alarm sounds pass.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service reports back through the RINGTONE_SET and ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                // Error :-(
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // Error :-(
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by the context menu to their display names for
     * toasts.
     */
    private String getRingtoneTypeName(int type) {
    	String name;
        switch (type) {
        	case RingtoneManager.TYPE_RINGTONE: {
        		name = getString(R.string.ringtone);
        		break;
        	}
        	case RingtoneManager.TYPE_NOTIFICATION: {
        		name = getString(R.string.notification_sound);
        		break;
        	}
        	case RingtoneManager.TYPE_ALARM: {
        		name = getString(R.string.alarm_sound);
        		break;
        	}
        // Any other type throws, but the callers pass only the three types above.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds a plain-text share message from the service's current track, from the local current
     * item, or from the app name, in that order.
     */
    private Intent createShareIntent() {
    	String msg = "";
        // While the service is active, the text comes from it even when it is playing another
        // playlist.
        if (audioService != null && audioService.isActive()) {
        	String nowPlaying = audioService.getNowPlayingText();
            if ((nowPlaying != null)
            	&& (nowPlaying.length() > 0)
            	&& (!nowPlaying.equals(getString(R.string.no_track)))) {
            	msg = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null)
            	&& item.hasShareableUri()) {
                if (msg.length() > 0) {
                	msg += " ";
                }
                msg += item.getUri();
            }
        } else if ((playlist != null)
            	&& (playlist.getCurrentIndex() != -1)) {
        	// With the service inactive, the local current item is used, and an index of -1 skips
        	// this.
        	AudioItem item = playlist.getCurrentItem();
            msg = describeItem(item);
        }
        // When nothing could be described, the message falls back to "listening to" and the app
        // name.
        if (msg.length() == 0) {
            msg = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        return intent;
    }

    /**
     * Builds "title (artist, album, year)" plus a shareable URI, leaving out empty parts. For
     * example, title "T", artist "A", no album and year "Y" give "T (A, Y)". With no title the URI
     * alone is used. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.getTitle();
            if ((title != null)
            	&& title.length() > 0) {
            	text = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // With no title, only the URI is used, and a null or empty URI leaves the text
                // empty.
                String url = item.getUri();
                if ((url != null)
                	&& (url.length() > 0)) {
                    text = item.getUri();
                }
            }    		
    	}
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Play and the skip buttons go to the service when this playlist is active or being started.
     * Skips without the service only move the local cursor and redraw the list. Shuffle toggles
     * the mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Hands this playlist to the service before playing, so the index sent
                        // refers to this list.
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the local current index, or index 0 when there is no playlist.
                        intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    	startService(intent);
                    }
                    break;
                 }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    	startService(intent);
                    }
                    break;
                }
                // Previous and next reach the service only while it holds this playlist. Otherwise
                // the local cursor moves and the highlighted row changes.
                case R.id.prev: {
                	if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    	startService(intent);
                    }
                    else if (playlist != null) {
                		playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();	            
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                	if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    	startService(intent);
                    }
                    else if (playlist != null) {
                		playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();	            
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
            	}
                // The toggle reads the mode from the playlist or the service, and the toast
                // confirms the new mode.
                case R.id.indicator_shuffle_box: {
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    	setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));                    
                    }
                    break;
                }
                // The cycle starts from the stored repeat mode, not from the playlist's mode. For
                // example, a stored ONE_TRACK moves to ALL_TRACKS.
                case R.id.indicator_repeat_box: {
                    switch (getRepeatMode()) {
                    	case OFF: {
                    		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    	}
                    	case ONE_TRACK: {
                     		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                     	}
                    	case ALL_TRACKS: {
                     		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                     	}
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Without a menu item yet, only the request is recorded, and onCreateOptionsMenu honours it
     * later.
     */
    private void showRefreshProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	startProgressWhenReady = false;    			
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }
    
    /**
     * Also drops any pending request, so a spinner that never started does not start later.
     */
    private void hideRefreshProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	startProgressWhenReady = false;
    }
    
    /**
     * Redraws title, time and buttons from the service, but only while the service holds this
     * playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.isActive()) {
                    // The title is rewritten only when titleView was cleared, which onStop and
                    // playTrack do on purpose.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows as "0:00".
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Starts the once-a-second progress updates; progressUpdater keeps
                            // reposting while the service plays. Updates already pending are
                            // replaced.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);                                    
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Carries the service's current index and state over to a freshly loaded playlist
    private void updatePlaylistFromService(Playlist pl) {
        // If the service's playlist is the same list as pl but not equal to the current field,
        // maps the service's current track onto pl: the service's own index when it still points
        // at its current item, otherwise a search by item and then by URI. A playlist from another
        // source returns without touching the service. Otherwise pl takes the service's playback
        // state and is handed to the service.
        if ((audioService != null)
            && (pl != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Reset before the comparisons below.
                Playlist.resetSeed();
                // Equal playlists skip the index mapping and only take the state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 4 no longer holds its current item, and
                    // that item is found at index 7 of pl, then pl's current index becomes 7.
                    if ((currentIndex == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                // Copies playing, paused or stopped, so pl's rows show the service's real state.
                pl.setPlaybackState(audioService.getState());
            }
            // With no service playlist at all, pl is handed over directly.
            audioService.setPlaylist(pl);
            audioService.syncPlaylist();
        }
    }

    /**
     * Reconciles cache records with the playlist off the UI thread. Complete items whose file is
     * gone, or whose disk caching is off, are marked unsaved. Queued items are downloaded when
     * auto-download is on. Stale PLAYING or STREAMING states are reset, and the current item's
     * state comes from the service. It returns whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Radio97413 syncParent;

        @Override
        protected Boolean doInBackground(Object... data) {
            boolean dataSetChanged;
            if ((syncParent.playlist != null)
                && (syncParent.cacheService != null)) {
                boolean keepOnDisk = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (syncParent.audioService != null) {
                    boolean isActive = syncParent.playlist.isSamePlaylist(syncParent.audioService.getPlaylist());
                    // When this playlist isn't the service's, an empty item stands in for the
                    // service's current one.
                    AudioItem currentItem = isActive ? syncParent.audioService.getCurrentItem() : AudioItem.empty();
                    int count = syncParent.playlist.size();
                    dataSetChanged = false;
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                    	AudioItem item = syncParent.playlist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();                        
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (syncParent.cacheService.hasItem(url)) {
                                CacheItem cacheItem = syncParent.cacheService.getItem(url);
                                if (cacheItem.isComplete()) {
                                    boolean isDeleted = true;
                                    // With disk caching off the file is not checked, and a
                                    // complete item is marked unsaved.
                                    if (keepOnDisk) {
                                        if ((syncParent.cacheService != null)
                                        	&& (url != null)
                                        	&& (url.length() > 0)) {
                                            String filePath = syncParent.cacheService.getFilePath(url);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                isDeleted = false;
                                            }
                                        }
                                    }
                                    if (isDeleted) {
                                        syncParent.cacheService.setSaved(url, false);
                                        dataSetChanged = true;
                                    }
                                }
                                CacheState state = cacheItem.getState();
                                // Queued items are fetched only when auto-download is on, and only
                                // if cacheable and not live.
                                if (autoDownload
                                    && (state == CacheState.QUEUED)) {
                                	if (item.isCacheable()
                                    	&& !item.getType().isLiveStream()) {
                                    	syncParent.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                }
                                else if (    (state == CacheState.PLAYING)
                                		  || (state == CacheState.STREAMING)) {
                                    // Reset the state to stopped unless it's the current track
                                    if (( !isActive || !isCurrentItem)) {
                                    	syncParent.cacheService.setState(url, CacheState.STOPPED);
                                    	dataSetChanged = true;
                                    }
                                }
                            }
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isActive && isCurrentItem) {
                                if (syncParent.audioService.isPlaying()) {
                                    if (syncParent.audioService.isStreaming()) {
                                    	syncParent.cacheService.setState(url, CacheState.STREAMING);
                                    	dataSetChanged = true;
                                    }
                                    else {
                                    	syncParent.cacheService.setState(url, CacheState.PLAYING);
                                    	dataSetChanged = true;
                                    }
                                }
                                else if (syncParent.audioService.isPaused()) {
                                	syncParent.cacheService.setState(url, CacheState.PAUSED);
                                	dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the missing-file check runs, and no play states
                    // change.
                    int count = syncParent.playlist.size();
                    dataSetChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = syncParent.playlist.getItem(i);
                        if (item != null) {
                            String url = item.getUri();                        
                            if (syncParent.cacheService.hasItem(url)) {
                                CacheItem cacheItem = syncParent.cacheService.getItem(url);
                                if (cacheItem.isComplete()) {
	                                boolean isDeleted = true;
	                                if (keepOnDisk) {
	                                    if ((syncParent.cacheService != null)
	                                    	&& (url != null)
	                                    	&& (url.length() > 0)) {
	                                        String filePath = syncParent.cacheService.getFilePath(url);
	                                        File file = new File(filePath);
	                                        if (file.exists()) {
	                                            isDeleted = false;
	                                        }
	                                    }
	                                }
	                                if (isDeleted) {
	                                    syncParent.cacheService.setSaved(url, false);
	                                    dataSetChanged = true;
	                                }
	                            }
                            }
                        }                    		
                    }
                }
            }
            else {
                dataSetChanged = false;
            }
            return Boolean.valueOf(dataSetChanged);
        }
        @Override
        protected void onPostExecute(Boolean dataSetChanged) {
            // A cancelled task leaves the list alone.
            if (!isCancelled()) {
                if (dataSetChanged.booleanValue()) {
                    BaseAdapter adapter = (BaseAdapter) syncParent.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
   }
    
    /**
     * Polls the service position once a second. It updates the seek bar when one exists, and the
     * time text in both cases. It reposts itself only while the service is playing, so the updates
     * stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // The seek bar is set only after the Stopped or position handlers have looked it
                // up.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repost goes to the seek bar here and to the time view in the other
                    // branch. onStop removes callbacks only from the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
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
     * Asks the manager to read the JSON file, passing the maximum age. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selrinex.Radio97413.PlaylistManager.action.LOAD", null, this, Radio97413_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97413_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);    	
    }

    /**
     * The playlist is handed over statically, since the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97413.PlaylistManager.action.SAVE", null, this, Radio97413_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97413_playlist.json");
        // Must be set before startService, so the manager saves this playlist and not an earlier
        // one.
        Radio97413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of the play and pause buttons, with pause visible only while this playlist
     * is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If the service is playing another playlist, this screen still shows play.
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
              	pauseButton.setVisibility(View.VISIBLE);
            }
            else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null)
        	&& (message.length() > 0)) {
            // Created once with empty text. Later calls only change its text, so messages replace
            // each other rather than queue.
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
     * The time view is looked up on first use, and a missing view drops the text quietly.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is recorded even when no title view exists, so it survives recreation and the
     * Stopped checks can read it.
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
     * On connection, redraws the screen and stops the blink when this playlist is paused. It then
     * reconciles playlists and may queue the first track. Disconnection only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).getService();

            serviceBound = true;

            updateNowPlaying();
            // A paused track stays steady rather than blinking.
            if ((audioService != null)
            	&& isPlaylistActive()
                && (audioService.getState() == PlaybackState.Paused))  { 
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // If the service has no playlist or an empty one, it gets this one. If its playlist
            // matches this one, the activity adopts the service's instance, so both share one
            // object and index changes show in the list. Otherwise the service's playlist is left
            // alone.
            if ((playlist != null)
                && (audioService != null)) {
        		Playlist pl = audioService.getPlaylist();
                if ((pl == null)
                	|| (pl.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(pl)) {
                	// Replaces the local playlist with the service's object and points the adapter
                	// at it.
                	playlist = pl;
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(pl);
                    }
                }
                // The same first-track rule as refreshList: play track 0 only if the service is
                // stopped, or paused on another playlist.
                if (needsInitialLoad) {
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistActive())) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
        	}
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
        	// Only the flag is cleared. The stale audioService reference stays until onDestroy.
        	serviceBound = false;
        }
    };

    /**
     * On connection, stores the cache service and requests the cache file by name. On
     * disconnection, clears the bound flag and the pending callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        	cacheBound = true;
        	// The cache file is named after this playlist.
        	cacheService.requestItem("Radio97413_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
        	cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, keeping
     * the modes, syncing with the service and redrawing. A missing saved file triggers an
     * expansion. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed from the old playlist before it is replaced: the service has no
	            // playlist, or holds the same one.
	            boolean isActive = (audioService != null)
	                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
	            // A loaded playlist starts with the saved repeat mode and the current shuffle mode.
	            RepeatMode rm = getRepeatMode();
	            ShuffleMode sm = getShuffleMode();
	            Playlist pl = Radio97413_PlaylistManager.getCurrentPlaylist();
		        if (pl != null) {
		        	playlist = pl;
		        	playlist.setRepeatMode(rm);
			        playlist.setShuffleMode(sm);
			        updatePlaylistFromService(playlist);
	                refreshList(getListView());
		            // Saves immediately, so the file holds the modes and state just applied.
		            savePlaylist();
		            if (isActive) {
		                audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
		            }
	                updateNowPlaying();
		    		if ((audioService != null) 
						&& isPlaylistActive() 
						&& (audioService.getState() == PlaybackState.Paused))  {
				        if (blinker != null) {
			                blinker.stop();
				        }
				    }
	        	}
	        } else if ("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No usable saved copy exists, so the playlist is rebuilt from the resources.
	            expandPlaylist();
	        } else if ("com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Same as a load, except no save is sent, since the manager saves after expanding,
	            // and the spinner is hidden.
	            boolean isActive = (audioService != null)
	                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
	            RepeatMode rm = getRepeatMode();
	            ShuffleMode sm = getShuffleMode();
	            Playlist pl = Radio97413_PlaylistManager.getCurrentPlaylist();
		        if (pl != null) {
		        	playlist = pl;
		        	playlist.setRepeatMode(rm);
			        playlist.setShuffleMode(sm);
			        updatePlaylistFromService(playlist);
	                refreshList(getListView());
		            if (isActive) {
		                audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
		            }
	        	}
	        	// Hidden even when no playlist came back, so the spinner does not stay on.
	        	hideRefreshProgress();
	        } else if (!"com.selrinex.Radio97413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	                && "com.selrinex.Radio97413.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// Saves need no reaction. Errors carry a PlaylistStatus name in the STATUS extra,
	        	// and an unknown name makes valueOf throw.
	        	String errorMessage = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
	        	if (errorMessage != null) {
		            // Only ERROR_EXPANDING changes the screen. Other error statuses leave it as it
		            // is.
		            PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
		            switch (status) {
		            case ERROR_EXPANDING:
		    	    	hideRefreshProgress();
		                break;
		            }
	        	}
	        }
        }
    }
    
    /**
     * Turns the service's broadcasts into screen updates, ignoring all of them while the service
     * holds another playlist. State changes drive the buttons, blink and seek bar. Position
     * updates drive the time. Now-playing text and errors drive the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		// Gating on the active playlist keeps another list's playback from changing this
    		// screen.
    		if (isPlaylistActive()) {
    		    if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        case Playing:
                        	updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        // Stopped resets the seek bar and time, shows play, and keeps the time
                        // view blinking. It blanks the title unless it already shows the no-track
                        // text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null)
                            	&& (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");                            
                            }
                            break;
                        // Preparing shows the new track's title and the pause button at once,
                        // before playback starts, with the time at "0:00".
                        case Preparing:
                        	if (audioService != null) {
        	                    setTrackTitle(audioService.getNowPlayingText());
                        	}
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                	}
                	// Redraws rows after every state change so the playing row's marker follows
                	// the service.
                	BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
    		    }
    		    else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {            	
                	// Empty text becomes the no-track string. A real title that arrives while
                	// stopped becomes blank, as long as the title is not already the no-track
                	// text.
                	String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
            		if ((nowPlaying == null)
        				|| (nowPlaying.length() == 0)) {
            			nowPlaying = getString(R.string.no_track);
            		}
            		else if (    (audioService != null)
            			      && (audioService.getState() == PlaybackState.Stopped)
            			      && (statusText != null)
            			      && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";                            
                    }
            		setTrackTitle(nowPlaying);
                }
                else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selrinex.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. TRACK_CHANGED does not change the
                    // screen here.
                    String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
    		}
         }
    }
   	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97413 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selrinex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
