/*
 * Runs a list-based internet radio player screen. It shows a playlist's tracks and binds to
 * AudioService to play, pause and stop them. It mirrors the service's state in the title, time
 * text, seek bar and play/pause buttons. The playlist comes either straight from string-array
 * resources or, when Playlist.isExpandable says so, from Radio97386_PlaylistManager, which loads,
 * expands and saves it in the background and answers with broadcasts that PlaylistManagerReceiver
 * handles. Call order matters: onStart binds the service and registers three receivers, onStop
 * saves the playlist and undoes both, and onPause stores the list scroll position that
 * bindListAdapter later restores. Track details are gathered by background tasks started from
 * onPrepareDialog and shown in a managed dialog whose fields survive recreation through the saved
 * instance Bundle.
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
 * Activity used to play Internet radio streams.  This application
 * uses the ActionBarSherlock library.
 */

public class Radio97386 extends SherlockListActivity implements View.OnClickListener
{

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of the activity; onCreate asks it for the "list" action bar
     * background resource id before setting up the action bar.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
     * receiver is registered right now and onStart must not register it again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and cleared in onStop, so a refresh never keeps running for an
     * activity that is no longer visible.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Track info options

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is showing, reset to 0 by each new fetch, and
     * reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * Text fields of the track info dialog, filled by the fetch callbacks in onPrepareDialog. A
     * null or empty value hides that whole section. All of them go into the instance Bundle so a
     * recreated activity can rebuild the same dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Online status, listener counts and bitrate lines for a live stream; every non-stream path
     * sets it to an empty string, so that section is hidden for ordinary tracks.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is non-null from the context menu request until the
     * fetch callback runs, and it is parcelled into the saved state so onCreate can tell that a
     * request was in flight.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it, and each
     * callback clears it when done.
     */
    TrackInfoTask trackInfoTask;

    // Activity saved state

    private boolean playlistIsExpandable;

    /**
     * True only on a fresh launch with no saved state. Whichever of bindListAdapter and
     * onServiceConnected first has both a playlist and the service decides whether to start track
     * 0, then clears it so the decision is made once.
     */
    private boolean pendingPlaybackSync;

    /**
     * Set when the framework asks for the non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * List scroll state held from onRestoreInstanceState or onSaveInstanceState until onResume
     * applies it once and sets it back to null.
     */
    private Parcelable listState;

    // Action bar refresh option

    private MenuItem refreshMenuItem;

    /**
     * Remembers that a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh action; only expandable playlists get it, and
     * onCreate decides this on a fresh start.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to choose the playlist age limit.
     */
    boolean showingTrackInfo;

    /**
     * Added to a list position to get a playlist index in the click and context menu handlers.
     */
    private int playlistOffset;

    /**
     * Playlist shown in the list. It is replaced by the playlist manager's result in
     * PlaylistManagerReceiver, or by the service's own object when onServiceConnected finds they
     * match.
     */
    private Playlist playlist;

    private CacheLoadTask cacheUpdater;

    /**
     * The views below are looked up by id when null; onStop nulls the seek bar and the title view
     * so they are found again after a restart.
     */
    private SeekBar progressSeekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageView albumArtView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Last text put in the title view. It is saved across recreation and compared against the
     * no-track string to decide whether a stop or an empty now-playing text blanks the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * action and broadcast reaction is skipped while it is null.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Cache service obtained through cacheServiceConnection; while it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means the theme color has not been looked up yet; onCreate fills it from
     * ThemeHelper.getThemeId, and the action bar and share fallback text use it.
     */
    int themeColor = -1;

    /**
     * Reread from PodcastPreferences on every onStart, so a change made on another screen applies
     * on return.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast statusToast = null;

    // Activity main lifecycle

    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so a second onStart before onServiceConnected does not
     * bind a second time.
     */
    private boolean serviceBindRequested = false;

    // Optional context menu and share features

    private boolean ringtoneEnabled = false;

    /**
     * Together with ringtoneEnabled above and the flags below, these decide which entries
     * onCreateContextMenu adds and which actions onContextItemSelected performs; as set here, only
     * track sharing is on among the sound and share entries.
     */
    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean contextShareEnabled = true;

    /**
     * Whether the options menu keeps its share action provider; when false the share item is
     * removed right after inflation.
     */
    private boolean shareMenuEnabled = false;

    // Dialog ids

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog ids for showDialog: the request id shows an indeterminate progress dialog while
     * details are fetched, and the callback then shows the info id with the results.
     */
    private static final int DIALOG_TRACK_INFO_REQUEST = 3;

    // Context menu group ids

    private static final int MENU_RINGTONE = 1;

    /**
     * Context menu group ids. Each added entry also carries the row's list position as its item
     * id, and the group id picks the action in onContextItemSelected.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;

    private static final int MENU_ALARM_SOUND = 3;

    private static final int MENU_SHARE_TRACK = 4;

    private static final int MENU_SHOW_TRACK_INFO = 6;

    private static final int MENU_CACHE_AND_PLAY = 11;

    private static final int MENU_CACHE_FOR_LATER = 12;

    private static final int MENU_STOP_CACHE_DOWNLOAD = 13;

    private static final int MENU_PLAY_NOW = 14;

    private static final int MENU_PLAY_ITEM = 15;

    private static final int MENU_PAUSE = 16;

    private static final int MENU_STOP = 17;

    private static final int MENU_CLEAR_CACHE = 18;

    private static final int MENU_DELETE = 19;

    /**
     * Name passed to the cache service's requestItem as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Radio97386_cache.dat";

    // Main activity lifecycle save instance state keys

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Keys for the instance Bundle written in onSaveInstanceState and read in onCreate. The
     * "GettingTrackInfo" key holds the parcelled item of a pending track info request, and its
     * absence means no request.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * This key is read in onRestoreInstanceState rather than onCreate, so the list state is
     * applied in onResume.
     */
    private static final String LIST_STATE_KEY = "listState";

    /**
     * Each run flips the current-time view between visible and invisible, which makes the clock
     * blink while playback is paused. The Stopped, Playing and Preparing states and onStop stop
     * the timer and force the view visible again.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Main-thread handler used to defer dialog changes out of onPrepareDialog until the current
     * showDialog call has returned.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Refreshes the seek bar and time text from the service's position. While the service is
     * playing it posts itself again one second later, so the display ticks once a second until
     * playback stops or onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 means the service reports no position; the bar gets that raw value and
                    // the text falls back to 0:00.
                    if (seekPos != -1) {
                        progressSeekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        progressSeekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    // Another update is chained only while playing, so a paused or stopped service
                    // ends the loop after this tick.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list and restores saved state. It then picks one of three
        // playlist paths: wait for a manager job already running, ask the manager to load an
        // expandable playlist, or build a fixed playlist from resources and bind it at once.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the radio controls and update the theme as needed

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The radio control bar is inflated into the stub; if inflation yields no view, the stub
        // is hidden so it takes no space in the layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls != null) {
                TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // ColorParser.parse may throw IllegalArgumentException; in that case the title
                    // simply keeps its layout color.
                    try {
                        int color = ColorParser.parse("#bebebe");
                        trackTitle.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                }
            } else {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when the field is still null, and a button missing from
        // the layout is skipped rather than failing.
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

        // Cache the theme color

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }

        // Update the action bar

        ActionBar actionBar = getSupportActionBar();

        // The action bar is themed with the resolved background and no divider, then given the
        // cached theme color.
        if (actionBar != null) {
            int backgroundImageHandleResId = themeResolver.resolve(this, "list");
            boolean divider = false;

            ThemeHelper.setupActionBar(actionBar, divider, backgroundImageHandleResId);

            ThemeHelper.applyTheme(this, actionBar, themeColor);
        }

        // Set up context menu on list view

        ListView listView = getListView();

        // Long presses on rows open the menu that onCreateContextMenu builds.
        registerForContextMenu(listView);

        // If the activity is restarting, restore the saved state, otherwise refresh if the saved playlist is too old

        int playlistExpiredMillis = 60*60*24*1000;
        // trackInfoPending records whether track info was being fetched or shown; the age limit
        // above is 60*60*24*1000 = 86,400,000 ms, that is one day.
        boolean trackInfoPending;

        if (savedInstanceState != null) {

            // Get the current track info playing state, item and data

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A parcelled item means a request was in flight; otherwise pending simply follows
            // whether the dialog was showing.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is put back at once, so the control bar is not blank while the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These restore the refresh spinner request, the refresh menu choice and the
            // expandable flag exactly as they were before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Only a fresh launch may auto-start track 0; a recreated activity leaves whatever the
        // service is doing alone.
        pendingPlaybackSync = savedInstanceState == null;

        // A manager job is already running, so no new one is started and its broadcast will
        // deliver the playlist. The expandable flag is computed again only when there is no saved
        // value to keep.
        if (Radio97386_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97386_track_types, R.array.Radio97386_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if (Radio97386_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97386_track_types, R.array.Radio97386_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // With track info pending or showing, the max age passed to the manager is 0
                // instead of the one-day 86,400,000 ms.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : playlistExpiredMillis);
            } else {
                // Non-expandable playlists come straight from the track string arrays with repeat
                // off. getPlaybackOrder yields SEQUENTIAL here because neither a playlist nor the
                // service exists yet.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder("Radio97386/radio_playlist_464585_378700_97386")
                        .setResources(this, R.array.Radio97386_track_files, R.array.Radio97386_track_titles, R.array.Radio97386_track_descriptions, R.array.Radio97386_track_types)
                        .setLoadMode(LoadMode.AUTOMATIC)
                        .setShuffleMode(getPlaybackOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // The service is not bound yet, so the fresh-start check in bindListAdapter does
                // nothing now; onServiceConnected repeats it once the service arrives.
                bindListAdapter(listView);
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        // The content layout is handed to LifecycleHelper, and the matching onStart, onResume,
        // onPause, onStop and onDestroy calls follow in the lifecycle methods below.
        LifecycleHelper.onCreate(this, layout);

        ActivityHelper.init(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

    }

    /*
     *
     * Activity lifecycle callbacks
     *
     */

    /**
     * Start the activity, bind to the audio service and register the broadcast receivers.
     */

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);

        // The play mode is reread on every start.
        sourceType = PodcastPreferences.getPlayMode(this);

        // serviceBindRequested blocks a second bind between this call and the connection callback;
        // onStop clears both flags after unbinding, so the next start binds again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent i = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Set up receiver for player related broadcast intents

        if (audioServiceReceiver == null) {
            // The player receiver listens for state, now-playing text, position, track change and
            // error broadcasts in the default category.
            final IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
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

        // Set up receiver for set ringtone broadcast intents

        if (setRingtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up receiver for playlist manager broadcast intents

        if (playlistManagerReceiver == null) {
            // The playlist manager reports loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver acts on all but the saved event.
            final IntentFilter filter = new IntentFilter("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date if the service object is already known; on a first start
        // audioService is still null and onServiceConnected does this instead.
        updateNowPlaying();

    }

    /**
     * Restart the activity and expand or reload the playlist as needed.
     */

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked on restart. An expanded status starts a new
        // expansion, a saved status reloads with the one-day limit, and any other status leaves
        // the list as it is.
        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97386_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                int playlistExpiredMillis = 60*60*24*1000;
                loadPlaylist(playlistExpiredMillis);
            }
        }

    }

    /**
     * Resume the activity and restore the list view position if one was saved.
     */

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list position is applied once and dropped, so later resumes keep the user's
        // current scroll instead of jumping back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);

    }

    /**
     * This will handle the user pressing the Back key (or keyboard equivalent).
     */

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told first, then the superclass finishes the activity as usual.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Pause the activity and save the current playback state.
     */

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Writes the list position, player state and current track to the activity preferences
        // that bindListAdapter reads back.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * User is leaving activity with home key press.
     */

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Stop the activity and release resources as necessary.  This will unbind from the service and
     * unregister receivers.
     */

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved when leaving, unless the manager is already saving or expanding
        // it.
        if (playlistIsExpandable && !Radio97386_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding clears both flags so that onStart binds again; the service object itself stays
        // referenced until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and nulled, which is what lets onStart register a fresh
        // one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these views makes the lookup code find them again, and it lets updateNowPlaying
        // rewrite the title on the next start.
        trackTitleView = null;
        progressSeekBar = null;

        // Any refresh spinner is dropped; onCreateOptionsMenu or a manager broadcast can show it
        // again.
        hideRefreshing();

        // The blink is started again by onServiceConnected after the next onStart binds, the
        // progress updates by updateNowPlaying.
        if (blinkTask != null) {
            // The time view is forced visible so it is not left hidden in the middle of a blink.
            blinkTask.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (currentTimeView != null) {
            // Ends the once-a-second progress loop while the activity is not visible;
            // updateNowPlaying restarts it.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        LifecycleHelper.onStop(this);
    }

    /**
     * Destroy the activity and release resources as necessary.  This will cancel any
     * running track info task.
     */

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;

        // The running fetch is cancelled and forgotten together with its item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        this.audioService = null;

        // The album art drawables are detached from the view before the reference is dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView= null;
        }
    }

    /*
     *
     * State retention and saved instance handling
     *
     */

    /**
     * Note that this instance is retaining non-configuration instance state.
     */

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Save instance state.  This stores the list view state, the track info state and
     * whether the playlist is expandable.
     *
     *
     * @param outState The Bundle that is to receive the instance state.
     *
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, so a later onResume without recreation applies
        // it again.
        listState =  getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);

        // Only a pending request stores the item; onCreate treats a missing key as no request in
        // flight.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing with its view; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollv = trackInfoView.findViewById(R.id.scrollview);
            if (scrollv != null) {
                trackInfoScrollY = scrollv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistIsExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);

    }

    /**
     * Restore the instance state.  This restores the saved list view state.
     *
     *
     * @param savedInstanceState The Bundle containing the saved instance state.
     *
     */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, which applies this state to the list and clears
        // the field.
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    /*
     *
     * Playlist management
     *
     */

    /**
     * Expand the current playlist by starting the playlist manager service with the
     * track resource ids.
     */

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the track resource arrays and to save it
        // when done. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.selrinex.Radio97386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97386_PlaylistManager.class);
        // The new builder playlist is handed to the manager through the static setCurrentPlaylist,
        // not through the intent; only resource ids, the file name and the save flag travel as
        // extras.
        Playlist loadingPlaylist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97386/radio_playlist_464585_378700_97386")
                .setLoadMode(LoadMode.AUTOMATIC)
                .setShuffleMode(getPlaybackOrder())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        // If the builder returns nothing, the user gets a toast and the list is bound to whatever
        // playlist the field holds.
        if (loadingPlaylist != null) {
            Radio97386_PlaylistManager.setCurrentPlaylist(loadingPlaylist);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97386_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97386_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97386_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97386_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97386_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            showRefreshing();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * Bind the list view to a playlist adapter.  If there is no list adapter yet, a
     * new adapter will be created.  Otherwise, the existing list adapter is updated
     * with the current playlist.
     *
     *
     * @param listView The ListView to bind.
     *
     */

    private void bindListAdapter(ListView listView) {
        // The adapter is created once and afterwards only pointed at the new playlist, so the
        // ListView keeps the same adapter across reloads.
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97386);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll saved by savePlaybackState: for example index 5 with top -12
            // puts row 5 twelve pixels above the list's top edge. With nothing saved, both default
            // to 0, the top of the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // On a fresh start, play the first track if the service is stopped, or if it is
            // paused on another playlist.

            if (pendingPlaybackSync && playlist != null && audioService != null) {
                // The service's playlist decides the case: a stopped service, or a paused one on a
                // different playlist, gets track 0.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                // Cleared even when nothing was started, so the check runs once per fresh launch.
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Play the item at the specified list index.  This will load the playlist into the audio service,
     * make the audio item the current track and start playback.
     *
     *
     * @param position The position of the item in the list to play.
     */

    private void playTrack(int position) {
        // position is used both as the playlist index and as the adapter position, so the adapter
        // must list the playlist in the same order.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            // The service gets this playlist and syncs before the play intent names the track
            // index to start.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the title view makes updateNowPlaying write the new track's title instead of
            // keeping the old one.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is also used to bind;
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * When a list item is clicked, play the corresponding track.
     *
     *
     * @param l The list view obtaining the click event.
     *
     * @param v The selected view within the list view.
     *
     * @param position The position of the view within the list adapter.
     *
     * @param id The id
     */

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position plus playlistOffset is the playlist index; a negative index is
        // ignored, and the superclass still sees the click.
        int trackIndex = playlistOffset + position;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Set the repeat mode to the specified type.  This will update the current track list and the
     * audio service's repeat mode.  If a status message is supplied, this will show as an
     * Android toast message.
     *
     *
     * @param repeatMode The repeat mode to use.
     *
     * @param statusMessage Optional status message to show in a toast.
     *
     */

    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        // The mode goes to the service and to the playlist, then to the
        // "com.selrinex.AudioActivity" preferences under REPEAT_MODE, where getRepeatMode reads it
        // back. Menu callers pass null, so no toast appears for them.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // An empty or null message shows nothing.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Set the shuffle mode to the specified type.  This will update the current track list and the
     * audio service's playlist.  If a status message is supplied, this will show as an
     * Android toast message.
     *
     *
     * @param shuffleMode The playback order to use.
     *
     * @param statusMessage Optional status message to show in a toast.
     *
     */

    private void setPlaybackMode(ShuffleMode shuffleMode, String statusMessage) {
        // Both the activity's playlist and the service's playlist are updated, because they can be
        // different objects. The mode is also stored under PLAYLIST_MODE in the same preferences.
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setShuffleMode(shuffleMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Get the playlist play order used for playback.
     *
     *
     * @return The ShuffleMode to use in playback.
     */

    private ShuffleMode getPlaybackOrder() {
        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // The order of preference is the activity's playlist, then the service, then
            // SEQUENTIAL when neither exists, as in onCreate before any playlist is built.
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private RepeatMode getRepeatMode() {
        // RepeatMode.valueOf throws IllegalArgumentException if the stored string names no
        // constant.
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Save the current playback state.  This saves the list position, player state and
     * current track index to the preferences.
     */

    private void savePlaybackState() {
        // The first visible row and its top offset let setSelectionFromTop restore the exact
        // scroll. The offset is 0 when the list has no child views.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);
                if (playlist != null) {
                    // Player state and current index are stored only when a playlist exists; the
                    // list position is written either way.
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Bring the audio service's playlist in line with the given playlist, keeping the
     * service's current track selected in it, and hand the playlist to the service.
     *
     *
     * @param newPlaylist The playlist to give to the audio service.
     */

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new playlist must be present; otherwise nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.resetSeed();
                // Callers assign the field playlist to newPlaylist beforehand, so this checks
                // whether the service already holds an equal list. If it does, the index search is
                // skipped and only the state copy and hand-over follow.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it, and the new one is not
                    // handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it is set and still points at the
                    // item the service is playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by URI. For example, if expansion moved the
                    // playing track from index 3 to 7, the search finds 7.
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A result of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's current playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached when the service had no playlist, or after the checks above, so the service
            // now adopts and syncs the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /*
     *
     * Options menu
     *
     */

    /**
     * Create the activity options menu.
     *
     *
     * @param menu The menu passed in from the Android activity.
     *
     * @return true to continue showing the options menu.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share provider gets its intent once, built from what is playing when the menu is
        // created; the history file keeps the provider's recent targets.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu items are inflated after the share item, so they appear after it.
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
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

    /**
     * Handle selection on the options menu item.  This handles stop, refresh, share,
     * shuffle mode, repeat mode and go to current track.
     *
     *
     * @param item The selected MenuItem.
     *
     * @return true if the item was handled.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                // Stop sends the service's stop action through startService rather than calling
                // the bound object; it counts as handled even without a service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the rebound list returns to the same
                // place when the expansion broadcast arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                // Share builds a fresh intent from the current playback state at the moment of the
                // tap.
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle choices leave handled false, so the item is then also offered to
                // ThemeHelper and to the superclass.
                setPlaybackMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices count as handled only when a playlist exists; without one
                // they fall through to the theme handler and the superclass.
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
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }
                // This choice always shows the no-current-track toast and reports the item as
                // handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not handled above go to ThemeHelper first, then to the superclass.
        if (!handled) {
            if (ThemeHelper.handleOptionsItem(this, item)) {
                return true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Return true if the service is bound and its playlist is the current playlist.
     *
     *
     * @return true if the service is playing the current playlist.
     */

    private boolean isServicePlayingPlaylist() {
        // The check behind most reactions to service broadcasts, the prev and next buttons, and
        // the pause button choice.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     *
     * Context menu
     *
     */

    /**
     * Create the context menu for the selected track.
     *
     *
     * @param menu The ContextMenu to create.
     *
     * @param v The selected view.
     *
     * @param menuInfo The AdapterView.AdapterContextMenuInfo.
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast assumes the menu comes from the list registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Entries appear only for a valid playlist index. Each entry carries the list position as
        // its item id, and onContextItemSelected adds playlistOffset back.
        int trackIndex = info.position + playlistOffset;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The header shows the track title and offers the track info entry; a null item
                // gets the generic title and no info entry.
                menu.setHeaderTitle(item.getTitle());

                menu.add(MENU_SHOW_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs a device that can make voice calls.
            if (ringtoneEnabled) {
                if (hasVoiceCallSupport()) {
                    menu.add(MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(MENU_SHARE_TRACK, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle selection of the specified item in the context menu.
     *
     * @param item The MenuItem selected from the context menu.
     *
     * @return true if the menu item was handled, otherwise false.
     */

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        // -1 marks an item with no list position, and such items go to the superclass.
        if (itemId != -1) {
            int trackIndex = playlistOffset + itemId;

            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // The sound entries check their flag again before handing the index and
                        // RingtoneManager type to setAsRingtone.
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case MENU_SHARE_TRACK:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // getShareText already wraps its text in the listening-to string,
                                // so the shared text is that wrapped description.
                                String artistName = getShareText(audioItem);
                                String shareText = artistName.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor)) : artistName;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    break;

                case MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // Only the item is stored here; showDialog leads to onPrepareDialog,
                            // which starts the fetch for it.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_REQUEST);
                        }
                    }
                    break;

                case MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams are downloaded. The bound
                        // cache service is used directly when present; otherwise a DOWNLOAD intent
                        // goes out with AUTOPLAY true, matching the direct call's last argument.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, true);
                            } else {
                                Intent i = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;

                case MENU_CACHE_FOR_LATER:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Same as cache-and-play, but with autoplay false on both paths, so the
                        // file is only downloaded for later.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, false);
                            } else {
                                Intent i = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;

                case MENU_STOP_CACHE_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; there is no intent path
                    // for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                case MENU_PLAY_NOW:
                    // Both play entries start the chosen index through playTrack.
                    playTrack(trackIndex);
                    break;

                case MENU_PLAY_ITEM:
                    playTrack(trackIndex);
                    break;

                case MENU_PAUSE:
                    // Pause acts only when the service is on this playlist and the chosen row is
                    // its current track; the service syncs and auto play is switched off first.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_STOP:
                    // Stop uses the same checks as pause: this playlist, this row as current
                    // track, sync, no auto play, then the stop action.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_CLEAR_CACHE:
                    // For the playing track, the service position is reset before the cached byte
                    // count is set to 0. The list is redrawn only when bytes were actually
                    // cleared, which needs the cache service for the byte reset.
                    if (audioService != null && playlist != null) {
                        boolean cacheCleared;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(trackIndex), 0);
                            }
                            cacheCleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setBytes(playlist.getUri(trackIndex), 0);
                            cacheCleared = true;
                        } else {
                            cacheCleared = false;
                        }
                        if (cacheCleared) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DELETE:
                    // Deleting uses the bound cache service, or without it a DELETE intent to
                    // AudioCacheService with the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent i = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly instead of true.
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when its guard skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /*
     *
     * Dialogs and dialog callbacks
     *
     */

    /**
     * Callback to create a dialog for the specified id.
     *
     *
     * @param id The id of the dialog to create.
     *
     * @return A dialog for the specified id.
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                // Dialog id 0 is built by DialogFactory.
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                // Both ways of closing clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;

            case DIALOG_TRACK_INFO_REQUEST:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets its item and removes
                // the dialog, so the next request builds a fresh one; without a running task the
                // dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_REQUEST);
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

    /**
     * Prepare to show a dialog with the specified id.  The track info dialog is filled in
     * with the collected track info; the track info request starts the task that collects it.
     *
     *
     * @param id The id of the dialog to prepare.
     *
     * @param dialog The dialog to configure based on the id.
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the info dialog is refilled from the fields each time it
        // appears.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                // If there is a title, set the text and display the title

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the no-title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show the artist area if the artist is included and not empty

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below has a heading, a divider line and a text view. The section is
                // shown when its field is non-empty and hidden with GONE otherwise, so it takes no
                // space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Show the album area if the album is included and not empty

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Show the year area if the year is included and not empty

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Show the shoutcast area if the shoutcast info is included and not empty

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Show the description area if the description is included and not empty

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll is posted so it runs after the new text is laid out;
                        // ScrollView.scrollTo clamps to the content present, so scrolling earlier
                        // would be cut short.
                        final ScrollView scrollv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollv != null) {
                            scrollv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_REQUEST) {
            // The request dialog starts one fetch for trackInfoItem: Shoutcast metadata for live
            // streams, tags read from the asset file for assets, and a remote fetch otherwise.
            // Each callback removes the progress dialog, fills the fields, resets the scroll and
            // shows the info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    MetadataTask task = new MetadataTask(new MetadataTask.MetadataListener() {
                        @Override
                        public void onMetadata(ShoutcastInfo metadata) {
                            removeDialog(DIALOG_TRACK_INFO_REQUEST);
                            trackInfoItem = null;
                            // Null or the shared empty instance means no metadata, and only the
                            // station title and description are shown then.
                            if (metadata != null && metadata != ShoutcastInfo.empty()) {
                                String lineSeparator = System.getProperty("line.separator");

                                if (metadata.getSongTitle().length() > 0) {
                                    // A current song is appended after a blank line: station
                                    // title, two line separators, then the song title.
                                    trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }

                                // A non-zero status reads as online, zero as offline.
                                String onlineStatus = metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                                // Five lines joined by the line separator: online status, current
                                // and unique listeners, peak listeners, maximum listeners and
                                // bitrate.
                                trackInfoShoutcast = new StringBuilder(onlineStatus + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            metadata.getCurrentListeners(), metadata.getUniqueListeners())
                                    + lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                            metadata.getPeakListeners()) + lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                            metadata.getMaxListeners()) + lineSeparator +
                                    getString(R.string.metadata_bitrate,
                                            metadata.getBitrate())).toString();
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Live streams carry no tag data here, so these sections stay hidden.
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
                    // The stream URI is the task's only parameter.
                    String[] params = { item.getUri() };
                    task.execute(params);
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_TRACK_INFO_REQUEST);
                            trackInfoItem = null;
                            trackInfoTitle = item.getTitle();
                            // A null result leaves artist, album and year empty, so only the title
                            // and description show.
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
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String sourceUri = item.getUri();
                            // Asset URIs are relative to the playlist folder: folder F and URI t
                            // become F/t, and an empty folder leaves the URI as is. Without a
                            // playlist, the fixed radio folder is used.
                            String playlistAssetLocation = playlist != null ? playlist.getFolder() : "Radio97386/radio_playlist_464585_378700_97386";
                            if (playlistAssetLocation != null && !"".equals(playlistAssetLocation)) {
                                sourceUri = playlistAssetLocation + "/" + sourceUri;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, since it needs a plain file descriptor.
                            AssetFileDescriptor assetFile = getAssets().openFd(sourceUri);
                            AssetFileDescriptor[] params = { assetFile };
                            task.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Fall back to display just the title and description if the file is not readable.
                            if (handler != null) {
                                // Posted so that removing the progress dialog and showing the info
                                // dialog run after the current showDialog call returns, not from
                                // inside onPrepareDialog.
                                handler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_REQUEST);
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
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        String[] params  = { item.getUri() };
                        task.execute(params);
                    }
                }
            } else {
                // Show an error if there is no item to obtain track info for.
                if (handler != null) {
                    // Without an item there is nothing to fetch. The progress dialog is removed
                    // once the current show completes, and a toast explains the failure.
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_REQUEST);
                            Toast.makeText(Radio97386.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Return true if the device can make voice calls (or its phone type is unknown).
     *
     *
     * @return true if the device has voice call support.
     */

    private boolean hasVoiceCallSupport() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as voice capable; only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set the track at the given index as ringtone, notification or alarm sound using the
     * set ringtone service.
     *
     *
     * @param trackIndex The index of the track in the playlist.
     *
     * @param ringtoneType The RingtoneManager type to set.
     */

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and voice support for the ringtone type only. Each failure shows its
        // own toast, and notification and alarm sounds skip the voice check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasVoiceCallSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, its folder and the type, and reports
                        // through the RINGTONE_SET or ERROR broadcasts registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Get the display name of a ringtone type.
     *
     *
     * @param type The RingtoneManager type.
     *
     * @return The name of the type.
     */

    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Create the intent used to share what is currently playing.
     *
     *
     * @return The share intent.
     */

    private Intent createShareIntent() {
        String text = "";
        // While the service is active, the text is its now-playing text wrapped in the
        // listening-to string, plus a space and the current item's URI when that is shareable. The
        // URI alone is used when there is no usable now-playing text.
        if (audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The no-track placeholder is never shared as a title.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = getShareText(playlist.getCurrentItem());
        }
        // An empty result falls back to listening to the app's name for the current theme.
        String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Build the share text for an audio item from its title, details and uri.
     *
     *
     * @param item The audio item to share.
     *
     * @return The share text.
     */

    private String getShareText(AudioItem item) {
        String text;
        // Artist, album and year go in parentheses in that order, separated by commas, with empty
        // ones skipped. Title Song with artist A and year 1999 but no album gives Song (A, 1999).
        // A shareable URI is then appended after a space.
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                // Without a title the URI alone is used, and a null item or missing URI gives
                // empty text; every path is still wrapped in the listening-to string.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Return true if the cached file for the given uri exists.
     *
     *
     * @param uri The source uri of the track.
     *
     * @return true if the cached file exists.
     */

    private boolean isCachedFileAvailable(String uri) {
        // Needs the bound cache service and a non-empty URI before the file check; otherwise the
        // result is false.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /*
     *
     * Broadcast intents
     *
     */

    /**
     * Simple broadcast receiver to respond to receiving the ringtone set
     * event and errors setting the ringtone.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selrinex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Simple broadcast receiver to respond to receiving broadcast intents
     * from the playlist manager service.
     *
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a finished load, the loaded playlist replaces the field and gets the saved
            // repeat mode and the current shuffle mode. It is then reconciled with the service,
            // rebound to the list and saved again.
            if ("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service should follow the new list only if
                // it has none, or is on the same playlist as the old one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                // Read before the assignment below, because getPlaybackOrder looks at the field
                // playlist; this carries the old shuffle mode over to the new list.
                ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio97386_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    bindListAdapter(getListView());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    updateNowPlaying();
                    // A paused service on this playlist restarts the blinking time display.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist the manager could not load is rebuilt by a full expansion.
                expandPlaylist();
            } else if ("com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save here, because expandPlaylist asked
                // the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio97386_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    bindListAdapter(getListView());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshing();
            } else if (!"com.selrinex.Radio97386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selrinex.Radio97386.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, and valueOf throws on any
                // other string. Only ERROR_EXPANDING changes the UI, by ending the spinner.
                String statusText = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for intents from the cache service.
     *
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio97386 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Simple broadcast receiver to respond to receiving broadcast intents
     * from the audio service.
     *
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this activity's playlist, so
            // playback started from another screen does not change these controls.
            if (isServicePlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException for an unknown name.
                    switch (PlaybackState.valueOf(stateString)) {
                        // Preparing shows the new title, the pause button, a steady time view and
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Stopped resets progress, shows play and stops the blink; a title other
                        // than no-track is blanked.
                        case Stopped:
                            if (progressSeekBar == null) {
                                progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing restarts the progress loop through updateNowPlaying and stops
                        // the blink.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so they reflect the new state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressSeekBar == null) {
                        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressSeekBar != null) {
                        // A missing position extra counts as 0, shown as 0:00 through
                        // TimeFormatter.
                        int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text is blanked while the
                    // service is stopped and the title already shows something other than
                    // no-track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selrinex.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; an error without a message leaves
                    // the title alone.
                    String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background task that brings the cache state of the playlist items in line with the
     * cached files and the audio service's playback state.
     */

    final class CacheRefreshTask extends AsyncTask {

        Radio97386 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            // For each playlist item the cache knows, a completed entry is marked unsaved unless
            // caching is enabled and its file exists. Queued entries resume downloading when auto
            // download is on, and playing or streaming marks on any item other than the current
            // one become STOPPED.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean verifyCachedFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.getUri();
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
                                if (cacheItem.isComplete() && !(verifyCachedFiles && activity.isCachedFileAvailable(sourceUri))) {
                                    activity.audioCacheService.setSaved(sourceUri, false);
                                    updated = true;
                                }
                                CacheState cacheState = cacheItem.getState();
                                if (resumeQueued && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(sourceUri, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED according to
                            // the service; a stopped service leaves its state alone.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(sourceUri, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(sourceUri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the saved flags of completed entries are checked.
                    int trackCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.getUri();
                            if (activity.audioCacheService.hasItem(sourceUri) && activity.audioCacheService.getItem(sourceUri).isComplete()
                                    && !(verifyCachedFiles && activity.isCachedFileAvailable(sourceUri))) {
                                activity.audioCacheService.setSaved(sourceUri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updated = false;
            }
            // Reports whether any cache entry changed, so onPostExecute redraws the list only
            // then.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task never redraws.
            if (!isCancelled() && updated) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Handle selection of UI buttons for play, pause, stop, previous, next, shuffle and repeat.
     *
     *
     * @param v The View selected.
     */

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts the playlist's current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Only send the intent to service if it is actually playing the playlist
                if (isServicePlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    // Otherwise just move the current position in the playlist
                    if (playlist != null) {
                        // The move stays local to the playlist and only the rows are redrawn;
                        // nothing plays until the user starts it.
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio97386.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Only send the intent to service if it is actually playing the playlist
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Otherwise just move the current position in the playlist
                    if (playlist != null) {
                        // Next advances the playlist in manual mode, which lets the Playlist apply
                        // its own shuffle and repeat rules to the move.
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio97386.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // mode.
                ShuffleMode playbackOrder = getPlaybackOrder();
                if (playbackOrder == ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // mode stored in preferences.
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
     * Start the refresh progress indicator or remember to do so if the refresh menu
     * item has not yet been created.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            // Swapping the item's action view for the indeterminate progress layout is what shows
            // the spinner; clearing the flag stops onCreateOptionsMenu from applying it twice.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress indicator and clear any intent to start progress when the
     * refresh menu item has not been created yet.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The flag is cleared even without the item, so a later onCreateOptionsMenu does not start
        // a spinner that is no longer wanted.
        startProgressWhenReady = false;
    }

    /**
     * Update the player controls from the audio service if it is playing the current playlist.
     */

    private void updateNowPlaying() {
        // Does nothing unless the service is bound and on this playlist.
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is rewritten only when the view reference was dropped, as onStop and
                // playTrack do; otherwise the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the update first leaves a single pending one, so repeated calls
                    // never multiply the one-second loop.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons are set even when the service is inactive, from its playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Load the saved playlist by starting the playlist manager service.
     *
     *
     * @param timeFromSaveToCheckExpiration The maximum age of the saved playlist in milliseconds.
     */

    private void loadPlaylist(long timeFromSaveToCheckExpiration) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent i = new Intent("com.selrinex.Radio97386.PlaylistManager.action.LOAD", null, this, Radio97386_PlaylistManager.class);
        i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97386_playlist.json");
        i.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", timeFromSaveToCheckExpiration);
        startService(i);
    }

    /**
     * Save the current playlist.  This will start the playlist manager service to save the
     * current playlist.
     */

    private void savePlaylist() {
        Intent i = new Intent("com.selrinex.Radio97386.PlaylistManager.action.SAVE", null, this, Radio97386_PlaylistManager.class);
        i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97386_playlist.json");
        // The playlist reaches the manager through the static setter before the service starts,
        // not as an extra.
        Radio97386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Show either the play or the pause button based on the playing status.
     *
     *
     * @param playing true if the service is playing
     */

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and pause shows only when playing this
        // playlist; a button missing from the layout is skipped.
        boolean showPause = playing && isServicePlayingPlaylist();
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

    /**
     * Show a status message as a toast.
     *
     *
     * @param text The text to display.
     */

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created lazily with empty text, then its text is replaced for each message.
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
     * Set the time text for the player controls.  This will update the view directly if present or
     * reload it by id if needed.
     *
     *
     * @param text The time text.
     */

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            // The view is looked up only once; if the layout has no time view, the text is
            // silently dropped.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the track title for the player.  This will update the view directly if present or
     * reload it by id if needed.
     *
     *
     * @param title The track title.
     *
     */

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /*
     *
     * Audio service connection
     *
     */

    /** Defines callbacks for audio service binding, passed to bindService(). */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is the app's ServiceBinder, so the cast yields the running AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.getService();
            serviceBound = true;

            // The controls are brought up to date now that the service is known; before this,
            // onStart's call found no service.
            updateNowPlaying();

            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that matches, the activity
                // adopts the service's object so both share one instance. An empty or missing
                // service playlist is replaced by the activity's own.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.matches(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                // On a fresh start, track 0 plays if the service is stopped, or is paused on another
                // playlist. The flag is cleared so bindListAdapter does not check again.
                if (pendingPlaybackSync) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    pendingPlaybackSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for audio cache service binding. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once connected, the cache service is asked for the cache data file by name.
            audioCacheService = (AudioCacheService) binder.getService();
            cacheServiceBound = true;

            audioCacheService.requestItem(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheUpdater = null;
        }
    };

}
