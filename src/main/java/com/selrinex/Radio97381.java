/*
 * Shows a radio playlist as a list with a play, pause and stop control bar, and drives playback
 * through a bound AudioService. The playlist comes from one of two places. It is built directly
 * from resource arrays, or, when it is expandable, it is loaded or expanded by the
 * Radio97381_PlaylistManager service. That service reports back through broadcasts and hands the
 * result over through its static current-playlist slot. The activity and the service share the
 * playlist object, and isPlayingPlaylist decides whether service broadcasts and controls apply to
 * this list. onStart binds the service and registers three receivers, and onStop undoes both.
 * Track details come from a progress dialog that starts a background task and then opens a details
 * dialog.
 */
package com.selrinex;

import android.app.Activity;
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

/**
 * Handles every control-bar button in the single onClick method, dispatching on the clicked view's
 * id; the list and the support action bar come from SherlockListActivity.
 */
public class Radio97381
        extends SherlockListActivity
        implements View.OnClickListener {

    private static boolean enabled = true;

    /**
     * Static, so one resolver serves every instance of this activity; onCreate asks it for the
     * "list" transparent theme before configuring the action bar.
     */
    private static ThemeHelper.ThemeResolver menuHelper = new ThemeHelper.ThemeResolver();

    /**
     * A value of -1 marks the theme as not yet resolved, so onCreate looks it up through
     * ThemeHelper only on the first pass.
     */
    int themeId = -1;
    /**
     * Starts as STREAM but is replaced from PodcastPreferences on every onStart, so this initial
     * value only lasts until the first start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * It is filled both by onSaveInstanceState and by onRestoreInstanceState, and it is cleared
     * once applied, so a later resume does not jump the list back to an old scroll position.
     */
    private Parcelable listState;    // saved list scroll state, restored in onResume
    /**
     * Null until onCreate builds it or a playlist-manager broadcast delivers it.
     * onServiceConnected may replace it with the service's own matching playlist object, so other
     * code must not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * These flags gate both the entries added in onCreateContextMenu and their handling in
     * onContextItemSelected. With the values here, only the share entry appears.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action item, so sharing goes through the
     * plain share case in onOptionsItemSelected instead of a provider.
     */
    private boolean shareProviderEnabled = false;
    /**
     * True only for a fresh create, with no saved state. Whichever of refreshListView and
     * onServiceConnected first sees both a playlist and a bound service may start track 0, and
     * then clears the flag so the other does not start it again.
     */
    private boolean needsInitialSync;
    /**
     * Cancelled with interruption and dropped in onStop, so a background cache reconciliation
     * never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheMonitor;
    /**
     * Set while the activity hands over a non-configuration instance and reset in the following
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Holds the refresh item only after the options menu exists and keeps it. While it is null,
     * showProgress records the request in startProgressWhenReady instead of showing a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred spinner request that survives rotation through the saved bundle.
     * onCreateOptionsMenu honours it once the refresh item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable, because only then can a refresh re-run expansion.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays contain tracks that the playlist manager must expand. It
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Looked up lazily, so a missing control in a layout leaves the field null, and every use
     * checks for null first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    /**
     * onStop and playTrackAt set titleView back to null. updateNowPlaying only writes the
     * service's now-playing text while titleView is null, so clearing it forces a fresh title on
     * the next update.
     */
    private TextView titleView;
    /**
     * Looked up on demand by the receiver and nulled in onStop. progressRunnable uses whether it
     * is present to choose which view reschedules the timer.
     */
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * A single Toast is reused by showToast, so a quick series of shuffle or repeat messages
     * replaces the text on screen instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Offset added to list positions to get playlist indexes
     */
    private int listOffset;

    /**
     * Becomes true only in onServiceConnected, and onServiceDisconnected or onStop clear it again.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart while the connection is still pending
     * does not bind twice. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Null until the connection delivers the service, and set back to null in onDestroy. The
     * service keeps running independently, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
     * in the bundle, and the receiver compares it with the no_track placeholder to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Both are set by cacheConnection. While audioCacheService is null, the context-menu cache
     * actions fall back to starting AudioCacheService with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Name of the shared preferences file holding the repeat and shuffle modes. It is separate
     * from getPreferences, which saveListPosition and refreshListView use for the list position.
     */
    static final String AUDIO_ACTIVITY = "com.selrinex.AudioActivity";
    /**
     * File name handed to the playlist manager for the load, save and expand actions, so all three
     * operate on the same saved playlist.
     */
    static final String PLAYLIST_FILENAME = "Radio97381_playlist.json";
    /**
     * Preference keys. The mode values are stored as enum names and read back with valueOf.
     */
    static final String REPEAT_MODE = "REPEAT_MODE";
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String CURRENT_TRACK_URI = "currentTrack";
    /**
     * CURRENT_TRACK_URI stores the playlist's current index as an int, and CURRENT_TRACK_STATE
     * stores the player state's enum name; both are written by saveListPosition.
     */
    static final String CURRENT_TRACK_STATE = "playerState";
    /**
     * Keys for the first visible row and its pixel offset from the list top, written on pause and
     * read in refreshListView.
     */
    static final String LAST_LIST_POSITION = "listIndex";
    static final String LAST_LIST_TOP = "listTop";

    /**
     * Bundle keys for the track info state. TAG_GETTING_TRACK_INFO keys the AudioItem whose
     * details were still being fetched when the state was saved.
     */
    static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String TAG_TRACK_TITLE = "TrackInfoTitle";
    static final String TAG_TRACK_ALBUM = "TrackInfoAlbum";
    static final String TAG_TRACK_ARTIST = "TrackInfoArtist";
    static final String TAG_TRACK_YEAR = "TrackInfoYear";
    static final String TAG_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    static final String TAG_TRACK_DESCRIPTION = "TrackInfoDescription";
    static final String TAG_TRACK_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle keys that carry the progress, refresh-action and expandable flags across a
     * configuration change.
     */
    static final String TAG_START_PROGRESS = "StartProgressWhenActionReady";
    static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String TAG_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; DIALOG_METADATA
     * is the progress dialog shown while track details are fetched.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;

    /**
     * Current phase of the paused-state blink; the blink runnable flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created on the main thread, so runnables posted from onPrepareDialog run there after the
     * current dialog call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Refreshes the seek bar and time label once a second from the service position. It reposts
     * itself only while the service reports playing, so the chain ends on its own after a pause or
     * stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // The timer reposts on the seek bar when one exists and otherwise on the time
                    // view, so the chain keeps the same one-second period either way.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflates the list layout first, because the control-bar stub and the buttons below are
        // looked up inside it.
        setContentView(R.layout.audio_list);
        // The control bar is inflated into the stub. setInflatedId(View.NO_ID) passes View.NO_ID, so the
        // inflated view keeps the id from its own layout. An inflation that returns null hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitleView = (TextView)view.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException illegalArg) {
                        // keep the default color
                    }
                }
            }
        }
        // Each button is looked up only if the field is still null, and it gets this activity as
        // its click listener. onClick then tells play, pause and stop apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Resolved once and reused, so onStart's applyActionBarTheme uses the same theme id as the
        // initial setup.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int transparentTheme = menuHelper.resolve(this, "list");
            ThemeHelper.setupActionBar(actionBar, false, transparentTheme);
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu with the row position
        // in AdapterContextMenuInfo.
        registerForContextMenu(listView);

        boolean startWithTrackInfo = false;

        // Restores the track info state. A non-null pending item means a fetch was running when
        // the state was saved; startWithTrackInfo then affects the max age chosen for the playlist
        // load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                startWithTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TAG_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(TAG_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(TAG_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(TAG_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(TAG_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TAG_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_SCROLL_Y, 0);

            // The saved title is written back at once, so the control bar keeps its text across
            // rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(TAG_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(TAG_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_EXPANDABLE);
        }

        // A restored activity skips the automatic start of track 0, because playback was already
        // decided in the previous instance.
        needsInitialSync = true;
        if (savedInstanceState != null) {
            needsInitialSync = false;
        }

        // When the manager is idle, the playlist is loaded or built now. When it is busy, its
        // pending broadcast will deliver the playlist, so a second request is not sent.
        if (! Radio97381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97381_track_types, R.array.Radio97381_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when a track info dialog is showing or pending, and 24 * 60
                // * 60 * 1000 = 86,400,000 ms otherwise.
                long maxAge = showingTrackInfo || startWithTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays. It
                // uses the saved shuffle mode and repeat OFF, and it is tagged with this class as
                // its owner.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder("Radio97381/radio_playlist_464585_378700_97381")
                        .setResources(this, R.array.Radio97381_track_files, R.array.Radio97381_track_titles, R.array.Radio97381_track_descriptions, R.array.Radio97381_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // Shows the new list and may start track 0 if the service is already bound. On a
                // fresh create it usually is not yet bound, so onServiceConnected does that step
                // later.
                refreshListView(listView);
            }
        }
        else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh create;
            // a restored activity keeps the value from its bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97381_track_types, R.array.Radio97381_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner. showProgress defers it when the menu does not
            // exist yet.
            if (Radio97381_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // Reads the rotation only when the window manager returns a default display.
        WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display dsp = windowMgr.getDefaultDisplay();
        if (dsp != null) {
            rotation = dsp.getRotation();
        }
    }

    /**
     * Binding, receiver registration and the control refresh happen here because onStop undoes
     * each of them. Every return to the foreground therefore reconnects and re-registers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(actionBar, themeId);

        // Re-read on every start, so a play-mode change made in another screen applies after
        // returning.
        playbackMode = PodcastPreferences.getPlayMode(Radio97381.this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and a PLAYER_TYPE extra of 3, which matches
            // the extra sent by the play button. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.selrinex.audio.action.START", null, Radio97381.this, AudioService.class);
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so every start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.selrinex.broadcast.STATE_CHANGED" );
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.selrinex.SetRingtoneService.RINGTONE_SET" );
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97381.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the buttons and time from an already connected service. When the bind is still
        // pending, onServiceConnected repeats this step.
        updateNowPlaying();
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status re-runs expansion, a
     * SAVED status requests a load with a 24-hour maximum age, and any other status leaves the
     * current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {    // will only be true if there are expandable tracks in the playlist
            LifecycleHelper.onRestart();

            // if it has been saved, load the saved playlist
            PlaylistStatus status = Radio97381_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;    // 24 hours
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Applied after the adapter is set and then cleared, so the scroll state is used once per
        // save or restore.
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
     * The list position and the current track are written on every pause, so refreshListView can
     * restore the scroll after a reload or a new launch.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);

        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    /**
     * Everything onStart set up is released here. This covers the service binding, the receivers,
     * the cached view references, the spinner and the blink, plus any running cache sync task.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, because an
        // expansion started with SAVE_AFTER_EXPANDING writes the file itself.
        if (playlistExpandable && ! Radio97381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister for Intent broadcasts
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these references makes the next updateNowPlaying and the receiver look the
        // views up again and rewrite the title from the service.
        titleView = null;
        seekBar = null;
        hideProgress();

        // The blink and the progress refresh are started again by onServiceConnected and
        // updateNowPlaying after the next onStart.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressRunnable);
        }

        LifecycleHelper.onStop(this);
    }

    /**
     * Cancels a pending track info fetch so its listener cannot open dialogs on a destroyed
     * activity. It also drops the service reference and releases the album art drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService svc = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration-change handover is in progress; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Besides the list scroll, it saves the whole track info state: the pending item, whether the
     * dialog is open, its scroll offset, every text field, the progress and refresh flags, and the
     * title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The scroll state is also kept in listState, so onResume can restore it in this same
        // instance if the activity is not recreated.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(TAG_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the bundle gets no scroll key and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TAG_TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TAG_TRACK_TITLE, trackTitle);
        savedInstanceState.putString(TAG_TRACK_ALBUM, trackAlbum);
        savedInstanceState.putString(TAG_TRACK_ARTIST, trackArtist);
        savedInstanceState.putString(TAG_TRACK_YEAR, trackYear);
        savedInstanceState.putString(TAG_TRACK_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(TAG_TRACK_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(TAG_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(TAG_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Publishes an empty playlist shell through the manager's static slot and starts the EXPAND
     * action with the resource array ids and the file name. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97381_PlaylistManager.class);
        Playlist pl = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97381/radio_playlist_464585_378700_97381")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (pl != null) {
            Radio97381_PlaylistManager.setCurrentPlaylist(pl);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97381_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97381_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97381_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97381_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // With this flag the manager saves the expanded playlist itself, which is why onStop
            // skips savePlaylist while an expansion is running.
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner is hidden again when PLAYLIST_EXPANDED arrives or when an ERROR
            // broadcast carries the ERROR_EXPANDING status.
            showProgress();
        }
        else {
            // Without a playlist shell, the user gets a toast and the list is redrawn from
            // whatever playlist the activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListView(getListView());
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing adapter.
     * It then restores the saved scroll position and may start the first track once.
     */
    private void refreshListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97381));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Uses the activity-private preferences written by saveListPosition, so the row index
            // and pixel offset come from the last pause. Example: index 5 and top -12 put row 5
            // twelve pixels above the list's top edge.
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(LAST_LIST_POSITION, 0);
                int top = settings.getInt(LAST_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }

            // start the first track once if the service is stopped or paused on another playlist
            if (needsInitialSync && playlist != null && audioService != null) {
                boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // playlist. A pause on this same playlist is left alone so the user can resume
                // where they stopped.
                if (audioService.isStopped() || (audioService.isPaused() && ! listPlaying)) {
                    playTrackAt(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * Start playing an item in the playlist
     *
     * @param trackIndex is the index of the track in the playlist
     */
    private void playTrackAt(int trackIndex) {
        // Moves the local cursor, hands the playlist to the service with auto-play off, and starts
        // the service's play action for this index. When the service is not yet bound, the same
        // intent is also used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter at this index, and nothing is sent to the service
        // when it is null or when the service is not connected.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null) {
            Intent intent;
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, Radio97381.this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing titleView makes the following updateNowPlaying write the new track's
            // now-playing text.
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position is shifted by listOffset to get the playlist index, and a negative
        // result is ignored. For example, with an offset of -1, row 0 gives -1 and is skipped,
        // while row 3 gives index 2.
        int pos = listOffset + position;
        if (pos >= 0) {
            playTrackAt(pos);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists its enum name.
     * commit writes synchronously, so a load handled right after this reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // The toast only appears for a non-empty message; the options-menu callers pass null, so
        // they change the mode silently.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service's playlist is updated separately because it may be a different object from the
     * local one, as when the service is on another list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist list = null;
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.setShuffleMode(mode);
        }
        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The saved preference takes priority. Without one, the mode comes from the local playlist,
     * then from the service, and finally defaults to SEQUENTIAL. During onCreate neither the
     * playlist nor a bound service exists yet, so only the preference or SEQUENTIAL can apply
     * there.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY, Activity.MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(PLAYLIST_MODE, null);
            if (modeName != null) {
                // valueOf throws IllegalArgumentException for a stored name that matches no
                // ShuffleMode constant.
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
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

    /**
     * Records the first visible row and how far its top edge sits from the list's top. The offset
     * is 0 when the list has no child views. It also records the playlist's player state and
     * current index.
     */
    private void saveListPosition() {

        int position = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences.Editor editor;
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putInt(LAST_LIST_POSITION, position);
                editor.putInt(LAST_LIST_TOP, top);
                if (playlist != null) {
                    editor.putString(CURRENT_TRACK_STATE, playlist.getPlayerState().name());
                    editor.putInt(CURRENT_TRACK_URI, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Two menu resources are inflated in order: the radio list menu first, then the default menu.
     * The share item is configured or removed after the first inflation, and the refresh item is
     * handled after the second.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // get handle for indeterminate progress action view
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item has
            // been found.
            if (startProgressWhenReady) {
                showProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this activity handles return true. The shuffle items deliberately return false, so
     * ThemeHelper and the superclass also see them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97381.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                // Saving the position first lets refreshListView put the list back at the same row
                // once the expanded playlist arrives.
                saveListPosition();    // need to save current position
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                // not consumed, so the theme helper or the super class can handle it too
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                // not consumed, so the theme helper or the super class can handle it too
                result = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items are consumed only when a playlist exists; otherwise the
                // selection falls through to ThemeHelper and the superclass.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and the local playlist is the same playlist the
     * service holds. The service broadcasts, the controls and the blink all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        result = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * The group id encodes the action and the item id carries the unshifted row position.
     * onContextItemSelected adds listOffset back to that id to find the playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // An entry with no item gets a generic header and no track info option, but can still
            // offer the other enabled actions.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);    // track info
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also needs a phone radio; the notification and alarm options do
            // not.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Each handled group ends with result true, even when its enabled flag is off and nothing
     * happens. An unknown group, or an item id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int searchPosition;

        searchPosition = item.getItemId();
        if (searchPosition != -1) {
            searchPosition += listOffset;
            switch (item.getGroupId()) {
                case 1:    // set as ringtone
                    if (ringtoneMenuEnabled) {
                        setAsSound(searchPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:    // set as notification sound
                    if (notificationMenuEnabled) {
                        setAsSound(searchPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:    // set as alarm sound
                    if (alarmMenuEnabled) {
                        setAsSound(searchPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:    // share
                    if (shareMenuEnabled) {
                        // fetch the selected item
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(searchPosition);
                            if (audioItem != null) {
                                // The share text comes from describeTrack. If it comes back empty,
                                // it falls back to the listening_to string with the app name.
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    break;
                case 6:    // show track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(searchPosition);
                        if (trackItem != null) {
                            trackItem.getType().isLiveStream();
                            trackInfoItem = trackItem;    // mark the item so it won't get deleted if the playlist is updated
                            // Shows the progress dialog. Its onPrepareDialog pass picks up
                            // trackInfoItem and starts the matching fetch task.
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;
                case 11:    // download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(searchPosition);
                        // Live streams and items that are not cacheable are never downloaded. A
                        // bound cache service is called directly; otherwise an intent starts
                        // AudioCacheService with the URI and the auto-play flag.
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:    // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(searchPosition);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(searchPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:    // start playing
                    playTrackAt(searchPosition);
                    break;
                case 15:    // start buffering
                    playTrackAt(searchPosition);
                    break;
                case 16:    // pause
                    // Pause and stop only act when the service is on this playlist and the
                    // long-pressed row is its current track; for any other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(searchPosition)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio97381.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(searchPosition)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97381.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:    // reset
                    if (audioService != null && playlist != null) {
                        // For the service's current track, playback is rewound and the cached byte
                        // count is set to 0. For other rows only the byte count is reset, and only
                        // when the cache service is bound. The list is redrawn only when a reset
                        // happened.
                        boolean resetIsStream = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(searchPosition);
                        boolean resetCacheFile = false;
                        if (resetIsStream) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(searchPosition), 0);
                            }
                            resetCacheFile = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setBytes(playlist.getUri(searchPosition), 0);
                            resetCacheFile = true;
                        }
                        if (resetCacheFile) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:    // remove from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(searchPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent uncacheIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                uncacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_ABOUT:
                // Any other dialog id, including ids not listed here, is passed on to the
                // superclass.
                dlg = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
                        .create();
                break;
            case DIALOG_METADATA:
            {
                // An indeterminate progress dialog. Cancelling it stops the running fetch and
                // removes the dialog so a later showDialog builds it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = (Dialog)progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is removed only when a task was running. Otherwise the
                            // cancel just dismisses it and the same instance is reused.
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
            }
            break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * True from the moment a fetch result arrives until the dialog is confirmed or cancelled. It
     * is saved in the bundle so a restored dialog gets its content back.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the details view. Each new result resets it to 0, and it is restored
     * after rotation.
     */
    int trackInfoScrollY;
    /**
     * Holds whichever fetch is running: a MetadataTask, an AssetInfoTask or a RemoteTrackInfoTask.
     * Every listener clears it when done, and cancel or onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track details shown in the track info dialog
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Non-null while details are being fetched, and saved in the bundle so a recreated activity
     * can tell a fetch was pending.
     */
    AudioItem trackInfoItem;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are refilled on every prepare, so a reused dialog shows the latest
                // values. Each optional section (heading, separator and text) is shown only when
                // its value is non-empty and hidden with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    View artistHeaderText, artistSeparator;
                    TextView artistText;
                    View albumHeaderText, albumSeparator;
                    TextView albumText;
                    View yearHeaderText, yearSeparator;
                    TextView yearText;
                    View shoutcastHeaderText, shoutcastSeparator;
                    TextView shoutcastText;
                    View descriptionHeaderText, descriptionSeparator;
                    TextView descriptionText;

                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title is replaced by the track_has_no_title string
                        // instead of hiding the title line.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    artistHeaderText = trackInfoView.findViewById(R.id.artist_heading);
                    artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeaderText != null) {
                            artistHeaderText.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeaderText != null) {
                            artistHeaderText.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    albumHeaderText = trackInfoView.findViewById(R.id.album_heading);
                    albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeaderText != null) {
                            albumHeaderText.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeaderText != null) {
                            albumHeaderText.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    yearHeaderText = trackInfoView.findViewById(R.id.year_heading);
                    yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeaderText != null) {
                            yearHeaderText.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeaderText != null) {
                            yearHeaderText.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    shoutcastHeaderText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeaderText != null) {
                            shoutcastHeaderText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeaderText != null) {
                            shoutcastHeaderText.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeaderText = trackInfoView.findViewById(R.id.description_heading);
                    descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeaderText != null) {
                            descriptionHeaderText.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out, which lets the restored offset apply to the
                                // measured content.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeaderText != null) {
                            descriptionHeaderText.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by source. Live streams query stream metadata from the URI, asset
            // items read tags from a packaged file, and all others use RemoteTrackInfoTask on the
            // URI.
            case DIALOG_METADATA:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    boolean isLiveStream = item.getType().isLiveStream();
                    if (isLiveStream) {
                        trackInfoItem = item;
                        // Every listener first removes the progress dialog and clears the pending
                        // item, then fills the fields and opens the details dialog.
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadata(ShoutcastInfo metadata) {
                                removeDialog(DIALOG_METADATA);
                                trackInfoItem = null;
                                // Metadata counts only when it is non-null and not the
                                // ShoutcastInfo.empty() instance; otherwise only the plain title
                                // and an empty stream section are shown.
                                if (metadata != null && metadata != ShoutcastInfo.empty()) {
                                    String lineSep = System.getProperty("line.separator");
                                    if (metadata.getSongTitle().length() > 0) {
                                        // With a station title "Station" and a song "Song", the
                                        // title becomes "Station", a blank line, then "Song";
                                        // without a song title only "Station" is used.
                                        trackTitle = item.getTitle() + lineSep + lineSep + metadata.getSongTitle();
                                    }
                                    else {
                                        trackTitle = item.getTitle();
                                    }
                                    // A non-zero status reads as online and zero as offline. The
                                    // lines that follow give the current and unique listeners, the
                                    // peak, the maximum and the bitrate, joined with the platform
                                    // line separator.
                                    trackShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                            getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSep +
                                            getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineSep +
                                            getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineSep +
                                            getString(R.string.metadata_bitrate, metadata.getBitrate());
                                }
                                else {
                                    trackTitle = item.getTitle();
                                    trackShoutcast = "";
                                }
                                // Empty strings make onPrepareDialog hide the artist, album and
                                // year sections for live streams.
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                                trackDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // The task is stored before it starts, so a cancel during the fetch can
                        // stop it.
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.getUri()});
                    }
                    else {
                        trackInfoItem = item;
                        // get metadata here for other sources
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(DIALOG_METADATA);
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
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // When isRemoteInfo() is true the item is opened from the app's assets;
                        // otherwise its URI goes to RemoteTrackInfoTask. Without a playlist the
                        // default playlist folder is used for the asset path.
                        if (item.isAsset()) {
                            // The asset path is the item URI prefixed with the playlist folder.
                            // For example, a folder "music" and a URI "song.mp3" give
                            // "music/song.mp3"; a null or empty folder leaves the URI unchanged.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : "Radio97381/radio_playlist_464585_378700_97381";
                                if (folder != null && ! "".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened, in
                                // which case no task runs.
                                AssetFileDescriptor assetFile = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The fallback is posted so the progress dialog is removed after
                                // the current prepare call returns. The details dialog then opens
                                // with only the title and description.
                                if (handler != null) {
                                    handler.post(new Runnable() { public void run() {
                                        removeDialog(DIALOG_METADATA);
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
                                        showDialog(DIALOG_TRACK_INFO);
                                    }});
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.getUri()});
                        }
                    }
                }
                else {
                    // With no pending item, there is nothing to fetch, so the dialog is removed by
                    // a posted runnable and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() { public void run() {
                            removeDialog(DIALOG_METADATA);
                            Toast.makeText(Radio97381.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }});
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports true unless the telephony service reports PHONE_TYPE_NONE, and also returns true
     * when no telephony service is returned.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }
    /**
     * The checks run in order: external storage must be mounted, the playlist must exist, the
     * index must be valid, and the item must not be a live stream. Each failure shows its own
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * ringtone type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }

        if (mExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (! audioItem.getType().isLiveStream()) {
                        // A ringtone needs a phone radio, but the notification and alarm types are
                        // allowed on any device.
                        if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Radio97381.this, SetRingtoneService.class);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String toneType = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, toneType), Toast.LENGTH_LONG).show();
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
            String toneType = getSoundTypeName(type);
            // external storage is not mounted
            // show a toast with an error message
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name for the ringtone type (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM)
     *
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display strings and throws
        // IllegalArgumentException for any other value.
        String toneType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                toneType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                toneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                toneType = getString(R.string.alarm_sound);
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
        return toneType;
    }

    /**
     * Builds plain-text share content in order of preference. An active service supplies its
     * now-playing text plus a shareable URI. Otherwise the playlist's current track is described,
     * and as a last resort the app name is used.
     */
    private Intent buildShareIntent() {
        String trackDescription;
        if (audioService != null && audioService.isActive()) {
            trackDescription = audioService.getNowPlayingText();
            if (trackDescription != null && trackDescription.length() > 0) {
                // The no_track placeholder is treated as no text, so the share message never says
                // the user is listening to it.
                if (! trackDescription.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, trackDescription);
                }
                else {
                    trackDescription = "";
                }
            }
            else {
                trackDescription = "";
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (trackDescription.length() > 0) {
                    // A space separates the text from the URI only when there is text; otherwise
                    // the URI stands alone.
                    trackDescription += " ";
                }
                trackDescription += audioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackDescription = describeTrack(playlist.getCurrentItem());
        }
        else {
            trackDescription = "";
        }
        if (trackDescription.length() == 0) {
            trackDescription = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        return intent;
    }

    /**
     * Example: the title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
     * followed by a space and the URI if it is shareable. An item with no title falls back to its
     * URI alone, and every result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription;
        if (audioItem != null) {
            trackDescription = audioItem.getTitle();
            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.getUri();
                }
            }
            else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    trackDescription = audioItem.getUri();
                }
                else {
                    trackDescription = "";
                }
            }
        }
        else {
            trackDescription = "";
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Bring the service's playlist in line with a newly loaded playlist and hand it to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another playlist that is not the same playlist, it returns
        // without handing the new one over. Otherwise the new playlist takes the service's current
        // track and playback state before being handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.resetSeed is called first, before the old and new playlists are
                // compared.
                Playlist.resetSeed();
                if (! oldPlaylist.isEqualTo(playlist)) {
                    if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    // The index is searched again when the old playlist has no current index or
                    // its item differs from what the service is playing. The search matches by
                    // item first and then by URI. Example: the service plays X, which sits at
                    // index 4 in the old list and at index 2 in the new one, so the new list gets
                    // index 2.
                    if (currentIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // the positions differ for the same playlist.  Move the new playlist to match.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service state lets list rows show playing or paused correctly for
                // the adopted position.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to ServiceBinder to reach the service instance. The controls are
            // then refreshed, since onStart's updateNowPlaying ran before the service was
            // available.
            audioService = (AudioService) ((ServiceBinder) service).getService();

            serviceBound = true;

            // update control status
            updateNowPlaying();
            // If the service is paused on this playlist, the blink starts immediately so the
            // paused time shows without waiting for a state broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                // A service that already holds a non-empty playlist matching this one is adopted,
                // keeping the service's current index and state. A non-matching one is left alone.
                // A service with no playlist, or an empty one, receives this activity's list.
                if (list != null && list.size() != 0) {
                    // the service may still hold a playlist from an earlier session
                    if (playlist.matches(list)) {
                        // take over the service's playlist without starting the player
                        playlist = list;
                        // Auto-play is switched off after the handover so adopting the list does
                        // not start or restart playback.
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }

                // A fresh start begins with the first track if the service is stopped or paused on
                // another playlist. The flag is cleared so refreshListView does not start it again.
                if (needsInitialSync) {
                    boolean listPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! listPlaying)) {
                        playTrackAt(0);
                    }
                    needsInitialSync = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            // After connecting, the cache service is asked for the named cache item of this
            // playlist.
            audioCacheService.requestItem("Radio97381_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's and re-apply the saved repeat and shuffle modes. NOT_LOADED starts an expansion,
     * and an ERROR broadcast with the ERROR_EXPANDING status only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needPlaylistSync = false;

                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the one in use before the load. The new list is then also handed to a
                // service that had no playlist or was on the old one.
                needPlaylistSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat comes from the saved mode on every load; shuffle from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_ACTIVITY, Activity.MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is taken from the manager's static slot and not from the
                // broadcast intent.
                Playlist newPlaylist = Radio97381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);
                    refreshListView(getListView());
                    // The loaded playlist is written back through the manager, which answers with
                    // PLAYLIST_SAVED.
                    savePlaylist();
                    if (needPlaylistSync) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled the same way as a load, except that no save is requested, because the
                // expansion was started with SAVE_AFTER_EXPANDING. The spinner is hidden even when
                // the manager returns no playlist.
                boolean needPlaylistSync = false;

                needPlaylistSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_ACTIVITY, Activity.MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio97381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);
                    refreshListView(getListView());
                    if (needPlaylistSync) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                hideProgress();
            }
            else if ("com.selrinex.Radio97381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            }
            else if ("com.selrinex.Radio97381.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusResult = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusResult != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusResult);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97381 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this activity's playlist,
     * so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A stop resets the seek bar and time, shows the play button and stops the
                        // blink. The time label is forced visible because a blink can leave it
                        // hidden. The title is blanked unless it already shows the no_track
                        // placeholder.
                        case Stopped :
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            setPlayPauseVisible(false);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing :
                            // updateNowPlaying restarts the one-second progress chain, which had
                            // ended when playback last paused or stopped.
                            updateNowPlaying();
                            setPlayPauseVisible(true);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A pause starts the blink, which toggles the time label's visibility
                        // until a later state stops it.
                        case Paused :
                            setPlayPauseVisible(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default :
                            break;
                    }
                    // Every state change redraws the list so the rows can reflect the new playback
                    // state.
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
                        int position = intent.getIntExtra( "com.selrinex.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra( "com.selrinex.extra.SEEK_POSITION", 0 );
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. A non-empty text
                    // arriving while playback is stopped blanks the title instead, unless the
                    // title already shows the placeholder.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            // playback is stopped, clear the title
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do on a track change
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the track title in the control bar.
                    String errorMsg = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each tick of the BlinkTimer alternates the time label between visible and invisible. The
     * blink starts on pause and stops on play, preparing, stop and onStop.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (timeView != null) {
                        if (blinkState) {
                            timeView.setVisibility(View.VISIBLE);
                        } else {
                            timeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = ! blinkState;
                    }
                }
            }
            );

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 when there is no playlist. The PLAYER_TYPE extra is the same 3 used
                    // in the bind intent.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio97381.this, audioService.getClass());
                    playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio97381.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97381.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next are sent to the service only when it plays this playlist.
                // Otherwise only the local cursor moves, the list is redrawn, and playback does
                // not change.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio97381.this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio97381.this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved or derived mode, and
                // confirms the change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                SharedPreferences settings = getSharedPreferences(AUDIO_ACTIVITY, Activity.MODE_PRIVATE);
                if (settings != null) {
                    repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                }
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF. The
                // starting value is read from the saved preference and defaults to OFF when none
                // is stored.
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
                    default:
                        break;
                }
            }
        }
    }

    private void showProgress() {
        // With the refresh item present, its action view becomes the indeterminate spinner layout.
        // Otherwise the request is remembered and shown by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a spinner request that was waiting for the menu.
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        boolean showPlaying = false;

        // Acts only when the service plays this playlist. An inactive service just resets the time
        // to 0:00, and either way the play and pause buttons are updated.
        if (audioService != null && isPlayingPlaylist()){
            if (audioService.isActive()) {
                // The title is written only when the view reference was cleared, so a title set by
                // broadcasts or errors is not overwritten on every update.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Any pending tick is removed before posting, so repeated calls keep a
                        // single one-second chain on the time view.
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            showPlaying = audioService.isPlaying();
            setPlayPauseVisible(showPlaying);
        }
    }

    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED when a saved file within the given age is
        // usable, and with PLAYLIST_NOT_LOADED otherwise; both are handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.selrinex.Radio97381.PlaylistManager.action.LOAD", null, Radio97381.this, Radio97381_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97381.PlaylistManager.action.SAVE", null, Radio97381.this, Radio97381_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is published through the manager's static slot before the SAVE action
        // starts, so the service finds the list it must write.
        Radio97381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        boolean showPlaying;

        // Pause is shown only while playing this playlist; in every other case the play button is
        // shown. Exactly one of the two buttons is visible whenever both exist.
        showPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, then reused with the new message each
            // time.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up on first use and cached; a layout without it makes every call
        // a no-op.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded in statusText before the view lookup, so it is kept and saved even
        // when no title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and returns
     * whether the list needs redrawing. The loop reads the activity's fields from the worker
     * thread and stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97381 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doRefresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // deleteUnused comes from isCacheEnabled. When it is true, a complete entry is
                // kept only if its file still exists on disk. When it is false, fileExists stays
                // false, so every complete entry is marked unsaved.
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                // cancelQueued comes from isAutoDownload. When it is true, entries in the QUEUED
                // state that are cacheable and not live are submitted again for download.
                boolean cancelQueued = CacheSettings.isAutoDownload();

                AudioCacheService cacheService = activity.audioCacheService;

                if (activity.audioService != null) {
                    AudioService audioService = activity.audioService;
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(), and isSameAs compares each item against it.
                    AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int index;
                    int count = activity.playlist.size();
                    for (index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.getUri();
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem item = cacheService.getItem(fromUri);
                                if (item.isComplete()) {
                                    boolean fileExists = false;
                                    if (deleteUnused) {
                                        fileExists = cacheService != null
                                                && fromUri != null && fromUri.length() > 0
                                                && (new File(cacheService.getFilePath(fromUri))).exists();
                                    }
                                    if (! fileExists) {
                                        cacheService.setSaved(fromUri, false);
                                        doRefresh = true;
                                    }
                                }

                                CacheItem.CacheState state = item.getState();

                                if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && ! audioItem.getType().isLiveStream()) {
                                        cacheService.downloadItem(audioItem.getUri(), false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (! isPlayingPlaylist || ! isCurrentTrack)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is reset to
                                    // STOPPED.
                                    cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                        doRefresh = true;
                                    }
                                    else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                        doRefresh = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file check runs; no play states are changed.
                    int index;
                    int count = activity.playlist.size();
                    for (index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.getUri();
                            if (cacheService.hasItem(fromUri)) {
                                CacheItem item = cacheService.getItem(fromUri);
                                if (item.isComplete()) {
                                    boolean fileExists = false;
                                    if (deleteUnused) {
                                        fileExists = cacheService != null
                                                && fromUri != null && fromUri.length() > 0
                                                && (new File(cacheService.getFilePath(fromUri))).exists();
                                    }
                                    if (! fileExists) {
                                        cacheService.setSaved(fromUri, false);
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(doRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean doRefresh = (Boolean)result;

            // A cancelled task never touches the list; otherwise the list is redrawn only when
            // some entry changed.
            if (! isCancelled() && doRefresh) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
