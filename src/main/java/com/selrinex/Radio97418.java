/*
 * Shows a radio playlist as a list, controls playback through a bound AudioService, and keeps the
 * play and pause buttons, seek bar, elapsed time and title line in step with that service. The
 * playlist is built straight from resource arrays, or, when Playlist.isExpandable says so, it is
 * obtained from the Radio97418_PlaylistManager service, which loads, expands and saves it and
 * answers with broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service
 * and registers the broadcast receivers, and onStop unbinds and unregisters them. audioService
 * stays null until onServiceConnected runs, so nearly every path checks it first. Playback
 * commands go out as startService intents built from the service's action strings, and state
 * changes come back as broadcasts to AudioServiceReceiver. A track-info dialog is filled by
 * background tasks that write into the trackTitle to trackDescription fields, which
 * onSaveInstanceState keeps across recreation.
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
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own play, pause, stop, previous, next, shuffle and repeat views through onClick. It
 * is also the list activity whose rows start playback and open the context menu.
 */
public class Radio97418 extends SherlockListActivity implements View.OnClickListener {

    private static boolean debugFlag = true;

    // Theme switcher
    int themeId = -1;

    // ActionBar helper
    private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

    // Dialogs
    private static final int DIALOG_ABOUT = 0;
    /**
     * Dialog IDs for showDialog. GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts the lookup, and TRACK_INFO shows the result once a listener has filled the track
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Cached control views. Each is looked up again through findViewById wherever it is found
     * null, and onStop nulls trackTitleView and seekBar so that they are fetched again after the
     * next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Text for the track-info dialog, written by the lookup listeners in onPrepareDialog and saved
     * in onSaveInstanceState. In onPrepareDialog, a null or empty field hides that field's
     * heading, divider line and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is showing and
     * reset to 0 before each new result is shown.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored so the title survives recreation, and it is compared with the no_track string to
     * decide whether a stop or a text change blanks the title.
     */
    private String statusText;
    /**
     * Refresh action item. It stays null until onCreateOptionsMenu keeps it, and it is set back to
     * null there when the refresh action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress is called before the menu item exists. onCreateOptionsMenu then
     * starts the spinner as soon as the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set only when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    // Context menu option groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu group IDs. onContextItemSelected dispatches on the group ID, while each entry's
     * item ID carries the adapter position of the row that was long-pressed.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_AUDIO = 6;
    private static final int GROUP_CACHE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAYBACK = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * List shown on screen. The service's instance can replace it in onServiceConnected, and the
     * manager's instance can replace it in PlaylistManagerReceiver, so methods read the field
     * again each time they need it.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onRestart reloads the playlist, whether onStop saves it, and whether the refresh
     * action is shown.
     */
    private boolean playlistExpandable;
    /**
     * Added to list positions to turn them into playlist indices when rows are clicked and when
     * context-menu entries are built and handled.
     */
    private int listOffset;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the download and delete context actions fall back
     * to startService intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheLoadTask cacheManager;
    private boolean cacheBound;

    /**
     * bindPending marks a bindService call that has not connected yet, so onStart does not bind a
     * second time. serviceBound is set on connect, and onStop clears both flags after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Start new instance (true first time, false if restoring)
    private boolean initialLaunch;

    // Retaining config data because of rotation
    private boolean retainingConfig;

    // Retain list position
    private Parcelable listState;

    /**
     * True while the track-info dialog should be up. The dialog's OK and cancel handlers clear it,
     * and a restored true value makes onCreate ask for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched. It is saved while a lookup is running, so onCreate can
     * tell that a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task that is running. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and each listener sets it back to null when it finishes.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A single toast reused by showToast, so repeated taps on the indicators replace its text
     * instead of queueing new toasts.
     */
    private Toast statusToast = null;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Gates for the context-menu entries that set ringtone, notification and alarm sounds and that
     * share a track. With these starting values, only the share entry among them is added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean shareProviderEnabled = false;

    /**
     * Cache sync task, if one was started. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Blink phase, flipped on every tick of blinker.
     */
    private boolean blinkOn = false;

    /**
     * Main-thread handler. onPrepareDialog uses it to post dialog changes so they run after
     * onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Player mode read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation captured in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflates the radio controls into the stub. setInflatedId(View.NO_ID) lets the inflated
        // root keep its own ID. If inflation returns null, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) inflated.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // If the colour cannot be parsed, the layout's default title colour stays
                        // in place.
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                }
            }
        }

        // The button fields are still null on a fresh create. The null guards also cover a layout
        // that lacks one of the buttons.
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

        // -1 means the theme has not been resolved yet. Once set, the value is reused, and onStart
        // applies it to the action bar again.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();

        // Long-pressing a row now calls onCreateContextMenu with that row's
        // AdapterContextMenuInfo.
        registerForContextMenu(lv);

        boolean gotItem = false;

        // Restores the state written by onSaveInstanceState. The keys here must match the ones
        // written there, or the value quietly falls back to null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was running at save time. That, like an open dialog,
            // makes the playlist request below use a maximum age of 0.
            gotItem = trackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back on screen before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a fresh start. It allows track 0 to be auto-played once, by whichever of
        // populateList and onServiceConnected first runs with a connected service.
        initialLaunch = savedInstanceState == null;

        // Playlist
        if (!Radio97418_PlaylistManager.isLoadingOrExpanding(this)) {
            // This branch runs when the manager is neither loading nor expanding. An expandable
            // playlist is requested from the manager, and the list is filled later by
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97418_track_types, R.array.Radio97418_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age sent to the manager is 0 while the track-info dialog is shown or
                // a lookup was in progress, and 86400000 ms (24 hours) otherwise.
                long maxAge = showingTrackInfo || gotItem ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built directly from the four resource arrays, using the
                // saved shuffle mode and repeat OFF, and the list is filled at once.
                playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio97418/radio_playlist_464585_378700_97418").setResources(this,
                        R.array.Radio97418_track_files, R.array.Radio97418_track_titles, R.array.Radio97418_track_descriptions, R.array.Radio97418_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName())
                        .build();

                populateList(lv);
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. Only a
            // fresh start computes the expandable and refresh flags again, while a restore keeps
            // the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97418_track_types, R.array.Radio97418_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio97418_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, showRefreshProgress only sets
                // startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
                showRefreshProgress();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // Reads the rotation from the default display. It stays -1 when the window manager returns
        // no display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayMode(this);

        // Binds only if no binding exists or is pending. The intent carries the same PLAYER_TYPE
        // extra that onClick sends with play, and BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so every start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Listens for the manager's results: loaded, not loaded, saved, expanded and error,
            // each handled in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected. onServiceConnected calls it again once
        // audioService is set.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist data
        if (playlistExpandable) {
            // When the activity comes back from being stopped, an expandable playlist is read
            // again according to the manager's status: EXPANDED starts a new expand, and SAVED
            // loads the file with the 24-hour maximum age. Any other status keeps the current
            // list.
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio97418_PlaylistManager.getStatus(this);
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

        // listState was set by onRestoreInstanceState, which runs before onResume, and is applied
        // here once the list exists. It is then cleared so a later resume does not jump back.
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

    @Override
    protected void onPause() {
        // Every pause stores the scroll position and the current track through
        // savePlaylistPosition. It also clears the configuration-change mark set in
        // onRetainNonConfigurationInstance.
        LifecycleHelper.onPause(this);

        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks the manager to save an expandable playlist unless it is already saving or
        // expanding.
        if (playlistExpandable && !Radio97418_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. The audioService reference itself
        // is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both start again after the next start: the blinker from onServiceConnected while still
        // paused, progressUpdater from updateNowPlaying while playing.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Nulling these views makes later calls look them up again. Because updateNowPlaying sets
        // the title only while trackTitleView is null, this also makes the next start refresh the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner that was requested before the menu
        // existed is not started after the restart.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Stops a running track-info lookup, so its listener cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Releases the album-art drawables held by the view before the reference is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a recreation for a configuration change. The mark lasts until the next onPause
        // clears it.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state goes into the field as well as the bundle, and onResume applies the
        // field.
        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        // Written only while a lookup is running. onCreate treats the presence of this key as a
        // lookup in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing. Otherwise the key is not
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart and before onResume, which applies the list state read here.
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Builds a playlist with no resource arrays, registers it with the manager as the current
     * playlist, and starts the EXPAND action with the array IDs and file name as extras. The
     * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97418.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio97418_PlaylistManager.class);
        Playlist playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio97418/radio_playlist_464585_378700_97418").setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

        // If the playlist cannot be built, the manager is not started. A toast is shown and the
        // list is redrawn with the current playlist.
        if (playlist != null) {
            Radio97418_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97418_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97418_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97418_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97418_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97418_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            // The spinner stays until PlaylistManagerReceiver calls hideRefreshProgress on
            // EXPANDED or on an ERROR_EXPANDING status.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    private void populateList(ListView lv) {
        if (lv != null) {
            // The adapter is created on the first fill. Later fills swap the playlist into the
            // existing adapter, so the list keeps its adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97418));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the first visible row and its pixel offset written by savePlaylistPosition.
            // With nothing saved, both default to 0 and the list starts at the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(pos, top);
            }

            // Track 0 is auto-played once, on a fresh launch, and only when the service is
            // connected. If the service is still null, the flag stays set and onServiceConnected
            // makes the same check. Because && binds tighter than ||, playback starts when the
            // service is stopped, or when it is paused on another playlist.
            if (initialLaunch && playlist != null) {
                if (audioService != null) {
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsLoaded) {
                        playTrackAt(0);
                    }

                    initialLaunch = false;
                }
            }
        }
    }

    /**
     * Moves the local cursor, hands this playlist to the service, and sends the play action with
     * TRACK_INDEX. The item is read from the adapter, so pos must be a valid adapter position.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(pos);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clears the cached title view, so updateNowPlaying writes the new track's title.
            trackTitleView = null;

            // If the service is not bound yet, it binds with the same intent, and
            // onServiceConnected then refreshes the screen. Otherwise the screen is refreshed at
            // once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Turns the row position into a playlist index through listOffset. A negative result is
        // ignored.
        int pos = listOffset + position;
        if (pos >= 0) {
            playTrackAt(pos);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE, where getRepeatMode and PlaylistManagerReceiver read it. Menu calls pass a null
     * message and show no toast, while the repeat indicator passes text.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and also on the service's own playlist object, which can
     * be a different instance. The name is stored under PLAYLIST_MODE for getPlaybackMode.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.setShuffleMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves the mode in this order: the saved preference, then the local playlist, then the
     * service, and SEQUENTIAL as the last fallback. For example, with nothing saved, no playlist
     * and no service, the result is SEQUENTIAL. Saved names come from mode.name() in
     * setShuffleMode, so valueOf accepts them.
     */
    private ShuffleMode getPlaybackMode() {
        ShuffleMode mode = null;
        String savedMode = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /** The repeat mode that setRepeatMode saved, OFF when none is. */
    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and the top pixel of that row's view. For example, if row 5 is
     * first and scrolled 20 px up, it stores listIndex 5 and listTop -20, which
     * setSelectionFromTop restores. The player state and current track are added only when a
     * playlist exists.
     */
    private void savePlaylistPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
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
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the provider on, the share action gets a history file and a share intent that is
        // built now. With it off, the share action is removed.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh action is kept only for an expandable playlist. A spinner that was requested
        // before the menu existed is started here.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        case R.id.refresh:
            // The position must be written before expandPlaylist, because the broadcast that
            // follows calls populateList, which restores it.
            savePlaylistPosition(); // Otherwise lost when data reloads

            expandPlaylist();

            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        // The shuffle entries set the mode but leave handled false, so the item is then offered to
        // ThemeHelper and the superclass as well.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat entries act only when a playlist exists. Without one they stay unhandled and
        // are passed on below.
        case R.id.repeat_mode_off:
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
        // Shows only the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        // Items not handled above are offered first to ThemeHelper and then to the superclass.
        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen.
     * Receivers and control updates use it to ignore playback that belongs to another playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Entries are added with info.position, the adapter position, as their item ID.
        // onContextItemSelected adds listOffset to it again.
        int pos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // The track-info entry is added only when the playlist returns an item for the
                // position.
                menu.add(GROUP_AUDIO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem option) {
        boolean handled = false;

        // An item ID of -1 cannot be a row position from this menu, so such items go straight to
        // the superclass.
        int pos = option.getItemId();
        if (pos != -1) {
            pos = listOffset + pos;
        } else {
            return super.onContextItemSelected(option);
        }

        switch (option.getGroupId()) {
        case GROUP_RINGTONE:
            if (ringtoneEnabled) {
                setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
            }
            handled = true;
            break;
        case GROUP_ALARM:
            if (alarmEnabled) {
                setRingtone(pos, RingtoneManager.TYPE_ALARM);
            }
            handled = true;
            break;
        case GROUP_NOTIFICATION:
            if (notificationEnabled) {
                setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
            }
            handled = true;
            break;
        case GROUP_SHARE:
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        String label = formatTrackLabel(item);
                        if (label.length() == 0) {
                            label = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, label);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            handled = true;
            break;

        case GROUP_AUDIO:
            if (playlist != null) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    item.getType().isLiveStream();

                    // Only records the item and opens the progress dialog. onPrepareDialog for
                    // DIALOG_GETTING_TRACK_INFO starts the actual lookup.
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            handled = true;
            break;

        case GROUP_CACHE:
            if (playlist != null) {
                AudioItem item = playlist.getItem(pos);
                // Non-cacheable items and live streams are skipped. Without a bound cache service,
                // the download is requested by intent with AUTOPLAY true, whereas GROUP_DOWNLOAD
                // below sends false.
                if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadItem(item.getUri(), false, true);
                    } else {
                        Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                        intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;

        case GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem item = playlist.getItem(pos);
                if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadItem(item.getUri(), false, false);
                    } else {
                        Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                        intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;

        case GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    cacheService.cancelDownload(item.getUri());
                }
            }
            handled = true;
            break;

        case GROUP_PLAYBACK:
            playTrackAt(pos);

            handled = true;
            break;

        case GROUP_PLAY_NOW:
            playTrackAt(pos);

            handled = true;
            break;

        case GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause and stop act only when this playlist is the one in the service and pos is
                // its current track. Otherwise the entry is consumed and nothing happens.
                boolean handle = playlist.isSamePlaylist(audioService.getPlaylist());
                if (handle) {
                    if (playlist.isCurrentIndex(pos)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            handled = true;
            break;

        case GROUP_STOP:
            if (audioService != null && playlist != null) {
                boolean handle = playlist.isSamePlaylist(audioService.getPlaylist());
                if (handle) {
                    if (playlist.isCurrentIndex(pos)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            handled = true;
            break;

        case GROUP_RESET_POSITION:
            if (audioService != null && playlist != null) {
                boolean handle;
                // For the current track of the active playlist, this resets the service's position
                // and the cached byte count. For any other track, only the cached byte count is
                // reset, and that needs the cache service. The rows are redrawn whenever something
                // was reset.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.setBytes(playlist.getUri(pos), 0);
                    }
                    handle = true;
                } else if (cacheService != null) {
                    cacheService.setBytes(playlist.getUri(pos), 0);
                    handle = true;
                } else {
                    handle = false;
                }

                if (handle) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;

        case GROUP_DELETE:
            if (playlist != null) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    // Deletes through the bound cache service, or otherwise through a DELETE
                    // intent carrying the item's URI.
                    if (cacheService != null) {
                        cacheService.deleteItem(item.getUri());
                    } else {
                        Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                        startService(intent);
                    }
                }
            }
            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(option);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;

        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field so that onPrepareDialog and onSaveInstanceState
            // can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both closing paths clear the flag, so recreating the activity does not
                    // reopen the dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog builds it
            // again and onPrepareDialog starts a new lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog. Each optional field shows its heading, divider line and
            // text only when it is non-empty, and hides all three otherwise. The title falls back
            // to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The restore scroll is posted so it runs after the dialog content has
                        // been laid out. It is set only in the branch where the description is
                        // shown.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for trackInfoItem. Live streams use MetadataTask with the stream
            // URI, assets use AssetInfoTask with a file descriptor, and all other items use
            // RemoteTrackInfoTask. Each listener removes the progress dialog, fills the track
            // fields, resets the scroll and shows DIALOG_TRACK_INFO.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        @Override
                        public void onMetadata(ShoutcastInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoItem = null;

                            // Compares by reference with the shared empty instance. If the title
                            // is "Station" and the song is "Song", trackTitle becomes "Station",
                            // two line separators, then "Song". A non-zero status selects the
                            // online text.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineSep = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    trackTitle = item.getTitle() + lineSep + lineSep + info.getSongTitle();
                                } else {
                                    trackTitle = item.getTitle();
                                }

                                String status = info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                                // Builds the shoutcast field as five lines: status, current and
                                // unique listeners, peak listeners, maximum listeners and bitrate.
                                trackShoutcast = status + lineSep + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
                                        + lineSep + getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineSep
                                        + getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineSep + getString(R.string.metadata_bitrate, info.getBitrate());
                            } else {
                                trackTitle = item.getTitle();
                                trackShoutcast = "";
                            }
                            // Live streams have no artist, album or year, so those rows are
                            // hidden.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.getDescription();

                            // Ensure top of scroll view
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            trackInfoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // The task is kept in trackInfoTask so the progress dialog's cancel handler
                    // can stop it.
                    MetadataTask task = new MetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.getUri() });
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoItem = null;

                            trackTitle = item.getTitle();

                            // Without info, the artist, album and year are set empty, and the
                            // dialog shows only the title and description.
                            if (info != null) {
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

                            // Ensure top of scroll view
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            trackInfoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = item.getUri();
                            // Asset paths are relative to the playlist folder, or to the fixed
                            // folder when there is no playlist. For example, "a.mp3" becomes that
                            // folder followed by "/a.mp3", and an empty folder leaves the path
                            // unchanged.
                            String folder = playlist != null ? playlist.getFolder() : "Radio97418/radio_playlist_464585_378700_97418";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, a posted runnable swaps the progress
                            // dialog for a track-info dialog that has only the title and
                            // description. Posting makes the swap run after onPrepareDialog
                            // returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoItem = null;
                                        trackInfoTask = null;

                                        trackTitle = item.getTitle();
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.getDescription();

                                        // Ensure top of scroll view
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // With no item to look up, a posted runnable removes the progress dialog and shows
                // the unable_to_get_track_info toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio97418.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and gives the service instance, so bindService
            // must only be pointed at services whose binder has that type.
            audioService = (AudioService) ((ServiceBinder) service).getService();

            serviceBound = true;

            updateNowPlaying();

            // If this playlist is paused in the service, the elapsed time starts blinking again,
            // because onStop stopped the blinker.
            if (audioService != null) {
                if (isPlaybackActive()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Reconciles the two playlists. A service with no playlist, or an empty one, gets
                // this one. A matching service playlist replaces the local one, so both share one
                // instance and its cursor. Any other playlist in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has empty playlist
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Also handled here because populateList only auto-plays once the service is
                // connected. Whichever of the two runs with a connected service first applies the
                // same check before playing track 0, and clears the flag.
                if (initialLaunch) {
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsLoaded) {
                        playTrackAt(0);
                    }

                    initialLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only serviceBound. audioService and bindPending keep their values.
            serviceBound = false;
        }
    };

    private boolean hasTelephony() {
        boolean hasTelephony = false;

        // A PHONE_TYPE_NONE result means there is no phone radio. If no TelephonyManager is
        // returned, the device is treated as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            // Assume phone if unable to check
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private void setRingtone(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for the ringtone type. Each failed check shows its own toast. Otherwise
        // SetRingtoneService receives the item, the folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the label used in the failure toasts. Only the three RingtoneManager types used in
     * this class are accepted, and any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Create the share intent
     *
     * @return intent
     */
    private Intent createShareIntent() {
        // While the service is active, the text is the listening_to string with the now-playing
        // name, unless that name is empty or no_track, plus the item's shareable URI. Otherwise,
        // the current playlist item is formatted. If the text is still empty, the listening_to
        // string with the app name is used.
        String text = "";

        if (audioService != null && audioService.isActive()) {
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, name);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Only reached when no active service exists, and only when the playlist has a current
            // track, meaning the index is not -1.
            text = formatTrackLabel(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);

        return intent;
    }

    private String formatTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            // With title "T", artist "A" and album "B", the label becomes "T (A, B)". With only a
            // year Y, it becomes "T (Y)". A shareable URI is appended after a space. The result is
            // always wrapped in the listening_to string.
            label = item.getTitle();
            if (label != null && label.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";

                    if (hasArtist) {
                        label += artist;

                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;

                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }

                    label += ")";
                }

                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += item.getUri();
                }
            } else {
                // An item with no title is represented by its URI, or by "" when that is empty
                // too.
                String uri = item.getUri();
                label = uri != null && uri.length() > 0 ? item.getUri() : "";
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Broadcast Receiver
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Broadcast Receiver
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless this playlist is the one in the service. Playback of
            // another playlist therefore does not change this screen.
            if (isPlaybackActive()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                    // The state extra carries a PlaybackState name. Preparing and Stopped reset
                    // the seek bar and the time to 0:00. Playing and Preparing show the pause
                    // button and stop the blink. Paused starts the blink.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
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

                        updatePlayButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }

                    // Redraws the rows so they reflect the new state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // SEEK_POSITION updates the seek bar when one is found, and the time text
                        // in either case. A missing extra reads as 0.
                        int pos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);

                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. When the service is stopped and the title is
                    // not already no_track, the title is blanked instead, matching the Stopped
                    // case above.
                    String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selrinex.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in the title line. A null message leaves
                    // the title unchanged.
                    String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Playlist Manager Receiver
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or has the same one as the playlist on screen until now.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The manager's playlist is given the repeat and shuffle modes saved in
                // preferences before it is handed to the service and the list.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaybackMode();

                Playlist p = Radio97418_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);

                    populateList(getListView());

                    // A freshly loaded playlist is saved back to the manager's file straight away.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updateNowPlaying();

                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If loading fails, the playlist is built again by expanding it from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED except that nothing is saved here and the refresh
                // spinner is stopped afterwards, even when the manager has no playlist.
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaybackMode();

                Playlist p = Radio97418_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    populateList(getListView());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                hideRefreshProgress();
            } else if (!"com.selrinex.Radio97418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selrinex.Radio97418.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name. Only ERROR_EXPANDING has an effect
                // here: it stops the refresh spinner.
                String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Broadcast Receiver
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio97418 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * AsyncTask to sync playlist with cache status
     *
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, read from the worker thread. It must be set before execute is
         * called.
         */
        Radio97418 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Walks each playlist item and checks isCancelled before every step, so a cancel from
            // onStop stops the loop quickly. A completed cache entry is marked unsaved when
            // caching is off or its file is missing.
            boolean wasUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isAudioItemCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the one in the service, the empty item is used as
                    // the current item.
                    AudioItem currentItem = isAudioItemCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.isComplete()) {
                                    boolean keepFile = keepCached && activity.cacheService != null && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!keepFile) {
                                        activity.cacheService.setSaved(uri, false);
                                        wasUpdated = true;
                                    }
                                }

                                CacheState state = cacheItem.getState();
                                // Queued items are downloaded when auto-download is on. A PLAYING
                                // or STREAMING mark is cleared to STOPPED on any item that is not
                                // the service's current item in this playlist.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    // Auto-download queued items
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Clear current when playlist not current or different item
                                    if (!isAudioItemCurrent || !isCurrentItem) {
                                        activity.cacheService.setState(uri, CacheState.STOPPED);
                                        wasUpdated = true;
                                    }
                                }
                            }

                            // Set current item state
                            if (isAudioItemCurrent && isCurrentItem) {
                                // The current item's cache state follows the service: STREAMING or
                                // PLAYING while playing, and PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheState.STREAMING);
                                        wasUpdated = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheState.PLAYING);
                                        wasUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheState.PAUSED);
                                    wasUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected, only the saved flags of completed entries are
                    // checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.isComplete()) {
                                    boolean keepFile = keepCached && activity.cacheService != null && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!keepFile) {
                                        activity.cacheService.setSaved(uri, false);
                                        wasUpdated = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // Reports whether any cache entry changed, so onPostExecute redraws only when needed.
            return new Boolean(wasUpdated);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean wasUpdated = (Boolean) obj;

            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && wasUpdated) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }
    }

    /**
     * Hands the playlist to the audio service, carrying over the current track and playback state
     *
     * @param playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. A service with no playlist simply receives
        // this one.
        AudioService service = audioService;
        if (service != null && playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSeed();

                // If the service's playlist is equal to the field, the index carry-over is
                // skipped. If it is the same list in another instance, the current index is copied
                // across. If it is a different list, the method returns and leaves the service
                // untouched.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int index = servicePlaylist.getCurrentIndex();
                        // When the service's index is -1 or no longer points at its current item,
                        // the index is found by item and then by URI. For example, if the service
                        // is playing URI u and u sits at position 4 here, this playlist's index
                        // becomes 4.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                            // Get index from url
                            AudioItem item = service.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.getUri());
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }

                // The service's playback state is copied onto the playlist before it is handed
                // over.
                playlist.setPlaybackState(service.getState());
            }

            service.setPlaylist(playlist);
            service.syncPlaylist();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play sends the playlist's current index, or 0 without a playlist, along with the
                // same PLAYER_TYPE extra used when binding.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

                    startService(startIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is active in the service, previous and next are sent to the
                // service. Otherwise only the local cursor moves, and the rows are redrawn to show
                // it.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the resolved mode, and
                // shows a toast with the new mode.
                ShuffleMode playbackMode = getPlaybackMode();
                if (playbackMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles through the modes: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF. Each step shows its toast.
                RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * With no menu item yet, this only records the request, which onCreateOptionsMenu fulfils.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner view and drops any pending request, so a menu created later does not
     * start one.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Acts only when the service is connected and playing this playlist. In that case it sets
        // the title if the cached view was cleared, sets the elapsed time, and shows the matching
        // button.
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // progressUpdater reposts itself every 1000 ms and stops once the
                            // service is no longer playing. An earlier chain is removed first.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // The pause button is shown only while playing, and the play button otherwise.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Requests the playlist file from the manager. The outcome is PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selrinex.Radio97418.PlaylistManager.action.LOAD", null, this, Radio97418_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97418_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Registers this playlist with the manager before starting the SAVE action, so that instance
     * is the one handed over for saving.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97418.PlaylistManager.action.SAVE", null, this, Radio97418_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97418_playlist.json");

        Radio97418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause is shown only when playing is true and
        // this playlist is the one in the service.
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. Otherwise the shared toast takes the new text and is
        // shown again.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Each run reads the service's position and updates the seek bar, if there is one, and the
     * time. While the service plays, it reposts itself 1000 ms later on whichever view it used,
     * and it stops when playback stops. onStop removes the callbacks posted on currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (service.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view lazily. If the view cannot be found, the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so it is saved and can be shown
        // again later.
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service and asks it for the cache file, after which the cache
            // context actions use it directly instead of sending intents.
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();

            cacheBound = true;

            cacheService.requestItem("Radio97418_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Marks the cache as unbound and drops the cache load task.
            cacheBound = false;

            cacheManager = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time between visible and invisible. Callers that stop
            // the blinker set the view back to VISIBLE, so it cannot stay hidden.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
}
