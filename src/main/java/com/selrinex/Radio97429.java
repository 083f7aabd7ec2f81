/*
 * Drives a list screen for one fixed set of radio tracks. It shows the playlist, lets the user
 * pick, play, pause, stop and step through tracks, and mirrors the state of a bound AudioService
 * in a title, a time label, a seek bar and play/pause buttons. The playlist is either built
 * straight from string-array resources or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Radio97429_PlaylistManager through service intents, with results arriving as
 * broadcasts at PlaylistManagerReceiver. Playback commands go to AudioService as intents, while
 * its binder supplies state, and AudioServiceReceiver turns the service's broadcasts into UI
 * updates whenever the service holds the same playlist as this screen. Binding and receiver
 * registration happen in onStart and are undone in onStop; scroll position and player state go to
 * preferences in onPause, and track-info dialog text and refresh-spinner flags travel through the
 * instance-state bundle.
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
import com.selrinex.MetadataTask.MetadataListener;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for the play, pause, stop, prev, next, shuffle and
 * repeat controls, so onClick dispatches on the view id rather than using one listener per button.
 */
public class Radio97429 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Ids passed to showDialog. DIALOG_GET_TRACK_INFO is the progress dialog whose preparation
     * starts a metadata task, and DIALOG_TRACK_INFO is the result dialog that those tasks open
     * when they finish.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu puts the constant in the group id and the row
     * position in the item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_OFFLINE = 11;
    private static final int CONTEXT_MENU_SAVE_FOR_LATER = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_OFFLINE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared by every instance of this activity. onCreate asks it for the action bar theme
     * resource registered under "list".
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
    
    /**
     * Keys in the activity's private preferences, written by savePlayback. LIST_INDEX_KEY and
     * LIST_TOP_KEY are read back by bindPlaylistList to restore the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private static final String LIST_STATE_KEY = "listState";

    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_TOP_KEY = "listTop";

    /**
     * Bundle key under which the item whose track info is being fetched is saved. In onCreate, a
     * non-null restored value makes the playlist load pass 0 as its maximum age instead of one
     * day.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * These two bundle keys preserve whether the refresh action belongs in the menu and whether
     * its spinner must start once the menu item exists. They let a recreated activity resume a
     * refresh that was still running.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle key for playlistExpandable. It is restored in onCreate so that onRestart and onStop
     * know whether the playlist manager is in charge of this playlist.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Like the other two receivers, this one is created and registered in onStart only when null,
     * and it is unregistered and nulled in onStop. The null check therefore keeps a receiver from
     * being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Overwritten in every onStart with the mode stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static final int TOAST_LENGTH = Toast.LENGTH_LONG;

    private Toast toast = null;

    /**
     * serviceBound is set by playerConnection once the binder arrives. bindRequested stops onStart
     * from issuing a second bindService while one is already pending, and onStop clears both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the context menu entries and their handlers. With the defaults shown
     * here, only the share entry is added, and only CONTEXT_MENU_SHARE does anything when chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action item instead of giving it a
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = false;

    private static boolean startupPending = true;

    private Playlist playlist;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private CacheLoadTask cacheHelper;

    private CacheSyncTask cacheSyncTask;

    private boolean configurationRetained;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private SeekBar seekBar;

    private TextView titleView;

    private TextView timeView;

    private ImageView albumArtView;

    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists, it is saved
     * under "StatusText", and it is compared against R.string.no_track before the title is
     * blanked.
     */
    private String statusText;

    private boolean blinkState = false;

    /**
     * List scroll state captured in onSaveInstanceState or onRestoreInstanceState. onResume
     * applies it once and then nulls it, so a later resume does not jump back to an old position.
     */
    private Parcelable listState;

    /**
     * State of the two track-info dialogs. trackInfoItem is the item being looked up,
     * trackInfoTask is the running lookup so it can be cancelled, and the strings are what
     * onPrepareDialog writes into the dialog. All of it is saved in the bundle, so a recreated
     * activity can show the same dialog again.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    private MenuItem refreshMenuItem;

    /**
     * Added to every list row position before it is used as a playlist index. At 0, row 3 maps to
     * track 3.
     */
    private int listOffset;

    /**
     * Used to post work to the thread that created the activity, for example to remove the
     * progress dialog after showDialog has returned.
     */
    private final Handler uiHandler = new Handler();

    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item exists,
     * and onCreateOptionsMenu honours it. refreshActionNeeded decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean refreshActionNeeded;

    /**
     * The default display's rotation as read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * True from the moment a lookup listener opens the track-info dialog until OK or cancel closes
     * it. While true, onSaveInstanceState also saves the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    /**
     * -1 marks "not resolved yet". onCreate fills it once from ThemeHelper.getThemeId and then
     * passes it to every theming and app-name call.
     */
    int accentColor = -1;

    /**
     * True only when onCreate ran without saved state, so auto-play happens on a fresh launch and
     * not after a rotation. Whichever of bindPlaylistList or onServiceConnected first sees both a
     * playlist and the service uses it and then clears it.
     */
    private boolean startPlaybackOnConnect;

    /**
     * Builds the controls, theme and list, restores the dialog and spinner state from the bundle,
     * and then chooses how the playlist is obtained. If the manager is busy, the activity waits
     * for its broadcasts. If the playlist is expandable, the activity asks the manager to load a
     * saved copy. Otherwise it builds the playlist from resources and binds it straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls are inflated from a stub. A null inflated view hides the stub instead of
        // leaving an empty area.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids inside radio_controls, so findViewById(R.id.play) and the others
            // below still resolve.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                final TextView trackTitleView = (TextView) stubView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                    	// If ColorParser rejects the string, it throws IllegalArgumentException,
                    	// and the catch below keeps the layout's colour.
                    	int textColor = ColorParser.parse("#bebebe");
                        trackTitleView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // keep the default text color
                    }
                }
            }
        }
        
        // Each button is looked up only if the field is still null and gets a listener only if the
        // lookup found it, so a layout without one of the buttons still works.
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

        // This runs once per instance, because accentColor stays at -1 only until this assignment.
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeId(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
        	// The action bar is configured in three steps: setupActionBar with the resolved "list"
        	// theme resource, then applyTheme with the accent colour.
        	int themeResId = themeResolver.resolve(this, "list");
        	ThemeHelper.setupActionBar(bar, false, themeResId);
        	ThemeHelper.applyTheme(this, bar, accentColor);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        // Restores everything onSaveInstanceState wrote except the list state, which
        // onRestoreInstanceState handles. Missing keys give false, null or the 0 default, so an
        // older bundle still restores cleanly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restoring the title here makes the old text visible before the service reconnects
            // and refreshPlaybackUi overwrites it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        // Example: a first launch sets this to true, so track 0 may start playing once the service
        // connects. A rotation passes a bundle, this becomes false, and playback is left as it is.
        startPlaybackOnConnect = (savedInstanceState == null);

        // When the manager is neither loading nor expanding, this activity starts the work itself.
        // Otherwise the work already in flight will broadcast its result to
        // PlaylistManagerReceiver, which registers in onStart.
        if (!Radio97429_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97429_track_types,
                    R.array.Radio97429_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A pending or visible track-info dialog requests the load with age 0 instead of
                // PLAYLIST_MAX_AGE_MILLISECS, which is 86,400,000 ms, or 24 × 60 × 60 × 1000.
                long expirationMillis = ((showingTrackInfo || trackInfoItem != null) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
                loadPlaylist(expirationMillis);
            }
            else {
                // A non-expandable playlist is built directly from the four string arrays. It
                // takes its shuffle mode from getShuffleMode, which still sees playlist as null
                // here and so asks the service or falls back to SEQUENTIAL, and its repeat mode
                // starts at OFF.
                playlist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97429/radio_playlist_464585_378700_97429")
                .setResources(this, R.array.Radio97429_track_files,
                        R.array.Radio97429_track_titles,
                        R.array.Radio97429_track_descriptions,
                        R.array.Radio97429_track_types)
                .setLoadMode(LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
                bindPlaylistList(listView);
            }
        }
        else {
            // With the manager busy, only a fresh launch recomputes expandability. A recreated
            // activity keeps the flags restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97429_track_types, R.array.Radio97429_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // If the menu is not built yet, showRefreshSpinner only records the request, and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio97429_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, layout);

        ActivityHelper.init(this);

        // Records the rotation. The display can be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Re-establishes everything onStop tore down. It binds AudioService if needed and registers
     * the service, ringtone and playlist receivers, then brings the playback UI up to date from
     * any service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), accentColor);

        playerType = PodcastPreferences.getPlayMode(this);

        // bindRequested is set before bindService, so a second onStart before the connection
        // arrives does not bind again. The flag is cleared only in onStop after unbinding.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The intent carries the START action and PLAYER_TYPE 3. The same pair of extras
                // is sent by the play button in onClick.
                Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            }
        }

        // Receives the five service broadcasts. Because it is re-registered here and unregistered
        // in onStop, no UI updates arrive while the activity is stopped.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Picks up the service's current state if the binding survived; otherwise playerConnection
        // calls this again once connected.
        refreshPlaybackUi();

    }

    /**
     * For an expandable playlist, asks the manager what happened while the activity was stopped.
     * EXPANDED triggers a fresh expand, SAVED triggers a load that accepts a copy up to one day
     * old, and any other status leaves the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio97429_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long expirationMillis = PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(expirationMillis);
            }
        }
    }

    /**
     * Applies list state saved by onSaveInstanceState or restored by onRestoreInstanceState.
     * Nulling it afterwards means each saved state is used at most once.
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
     * Saves the scroll position and player state on every pause, so bindPlaylistList can restore
     * them even when the process is killed without an instance-state bundle.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        savePlayback();

        // Cleared on every pause and set in onRetainNonConfigurationInstance, so the flag is true
        // only when a retain call has happened since the last pause.
        configurationRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the service, unregisters all three receivers,
     * stops the UI timers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving or expanding avoids queuing a second SAVE
        // on top of that work, and an expand started by expandPlaylist already requests a save
        // afterwards.
        if (playlistExpandable && !Radio97429_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // paused, progressUpdater from refreshPlaybackUi while playing.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }

        // Nulling these makes setTrackTitle and the STOPPED and POSITION_CHANGED handlers look the
        // views up again. refreshPlaybackUi also re-reads the now-playing title only while
        // titleView is null.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
        LifecycleHelper.onStop(this);
    }

    /**
     * Cancels any running track-info lookup so its listener cannot open a dialog on a destroyed
     * activity, and releases the album art drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state and all dialog fields so a recreated activity can show the same dialog
     * and spinner. The dialog's scroll offset is read from its scroll view only while the result
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the field as well as the bundle, so onResume restores it even if the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only the list state is read here; everything else was restored in onCreate. onResume applies
     * it after the adapter has been set.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and then save
     * it as JSON. The new Playlist is built without resources and stored as the manager's current
     * playlist before the intent is sent. The result comes back as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.selrinex.Radio97429.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97429_PlaylistManager.class);
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
        .setFolder("Radio97429/radio_playlist_464585_378700_97429")
        .setLoadMode(LoadMode.AUTOMATIC)
        .setShuffleMode(getShuffleMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();
        // If the builder returns null, nothing is sent; the user gets a toast and the list is
        // rebound to whatever playlist is already held.
        if (newPlaylist != null) {
            Radio97429_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97429_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97429_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio97429_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio97429_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97429_playlist.json");
            // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
            // handler does not call savePlaylist itself.
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshSpinner();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindPlaylistList(getListView());
        }
    }

    /**
     * Connects the current playlist to the list and restores the scroll position from preferences.
     * The adapter is created once and reused afterwards by swapping its playlist, so rebinding
     * after a load or expand keeps the same adapter. It finally applies the one-time auto-play
     * rule when the service is already connected.
     */
    private void bindPlaylistList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97429));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Example: if savePlayback stored index 5 and top -20, row 5 is placed 20 pixels above
            // the top edge. Without stored values, the list starts at row 0 with offset 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                int listTop = prefs.getInt(LIST_TOP_KEY, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Auto-play starts track 0 when the service is stopped, or when it is paused on a
            // different playlist. A service paused on this playlist is left paused. The flag is
            // cleared either way, so the decision is made only once.
            if (startPlaybackOnConnect && (playlist != null) && (audioService != null)) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }
                startPlaybackOnConnect = false;
            }
        }
    }

    /**
     * Starts the given playlist position. It sets the local current index, hands the playlist to
     * the service, and sends a play intent carrying TRACK_INDEX. If the service is not bound, the
     * same intent is also used to bind it.
     */
    private void playTrackAt(int position) {
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.setCurrentIndex(position);
        }
        // The item is read through the list adapter, and the service is only told to play when the
        // adapter returns an item at that position.
        AudioItem currentItem = (AudioItem) getListAdapter().getItem(position);
        if (currentItem != null) {
            if (audioService != null) {
                // The service is given this playlist and synced before the play intent, so
                // TRACK_INDEX refers to this list. setAutoPlay(false) is called before every start
                // here.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes refreshPlaybackUi read the new now-playing text instead
                // of keeping the old title.
                titleView = null;
                // bindRequested is set so onStart does not issue a duplicate bind while this one
                // is pending.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the clicked row to a playlist index by adding listOffset; a negative result is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int adjPosition = listOffset + position;
        if (adjPosition >= 0) {
            playTrackAt(adjPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * The mode is applied to the service and the local playlist, then stored as "REPEAT_MODE" in
     * the shared "com.selrinex.AudioActivity" preferences. A null or empty message shows
     * no toast.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        AudioService localService = audioService;
        if (localService != null) {
            localService.setRepeatMode(newMode);
        }
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.setRepeatMode(newMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Applies the mode to the local playlist and to the playlist the service holds, which may be
     * the same object, and stores it as "PLAYLIST_MODE" in the shared "com.selrinex.AudioActivity"
     * preferences. A null or empty message shows no toast.
     */
    private void setShuffleMode(ShuffleMode newMode, String message) {
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.setShuffleMode(newMode);
        }
        // localPlaylist is reset so that, without a service, the second step does nothing instead
        // of applying the mode to the local playlist a second time.
        localPlaylist = null;
        AudioService localService = audioService;
        if (localService != null) {
            localPlaylist = localService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.setShuffleMode(newMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Reads the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists. No preference is consulted.
     */
    private ShuffleMode getShuffleMode() {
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

    // The repeat mode stored by setRepeatMode, OFF when none is stored.
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (name != null) ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Stores the list's scroll position as the first visible row plus that row's pixel offset from
     * the top. It also stores the playlist's player state name and current index. Example: if row
     * 5 is first visible and its top edge is at -20, then 5 and -20 are written.
     */
    private void savePlayback() {
        // An empty list has no child at index 0, so top falls back to 0.
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt(LIST_INDEX_KEY, index);
                edit.putInt(LIST_TOP_KEY, top);
                if (playlist != null) {
                    // Player state and current track are written only when a playlist exists; the
                    // scroll values are written regardless.
                    edit.putString(PLAYER_STATE_KEY, playlist.getPlayerState()
                            .name());
                    edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Builds the menu from two resources, with share first and the default items after. The share
     * item gets a ShareActionProvider only when shareMenuEnabled is true and is removed otherwise.
     * The refresh item survives only when refreshActionNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The provider's share intent is built once, here, from the state at menu creation time.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeping refreshMenuItem lets showRefreshSpinner and hideRefreshSpinner change its action
        // view. If a spinner was requested before the menu existed, it is started now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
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
     * Handles the menu actions this screen knows. Anything left unhandled is offered to
     * ThemeHelper.handleOptionsItem and then to the superclass, in that order.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        // The shuffle cases leave handled false, so after the mode changes the item is still
        // passed on to ThemeHelper and the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat changes are counted as handled only when a playlist exists; without one, the item
        // falls through to ThemeHelper.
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

        // This item shows a fixed toast and does not scroll the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
            break;

        // The scroll position is saved before the expand, so bindPlaylistList can restore it when
        // PLAYLIST_EXPANDED rebinds the list.
        case R.id.refresh:
            savePlayback();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        default:
            break;
        }

        // ThemeHelper gets the first chance at unhandled items and the superclass the second.
        if (!handled) {
        	handled = ThemeHelper.handleOptionsItem(this, item);
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True only when both the service and the playlist exist and Playlist.isSamePlaylist matches
     * the service's playlist to this one. The receiver, the button updates and the progress
     * display all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Builds the row menu for a valid playlist index. Each entry's item id is the row position,
     * which onContextItemSelected turns back into an index. The title comes from the track when
     * one exists; the ringtone entry also requires a cellular radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Example: for a long press on row 2 with listOffset 0, index is 2; an index outside the
        // playlist adds no entries.
        int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(CONTEXT_MENU_VIEW_TRACK_INFO, info.position,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone needs both the flag and a phone radio, while notification and alarm
                // sounds need only their flags. setAsRingtone repeats the radio check for
                // ringtones.
                if (ringtoneEnabled && hasCellularRadio()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, info.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION,
                            info.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_SET_ALARM, info.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, info.position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Turns the item id back into a playlist index by adding listOffset, then dispatches on the
     * group id. Every known group returns true whether or not it acted, and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int itemPos = item.getItemId();
        // An item id of -1 carries no row position, so the item is handed to the superclass
        // untouched.
        boolean invalid = (itemPos == -1);
        if (!invalid) {
            // Example: the share entry for row 4 has group CONTEXT_MENU_SHARE and item id 4, so
            // the track at index 4 is shared.
            int index = itemPos + listOffset;
            switch (item.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String itemText = describeTrack(currentItem);
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_LENGTH).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Storing the item and then calling showDialog is what starts the lookup:
            // onPrepareDialog for DIALOG_GET_TRACK_INFO reads trackInfoItem and launches the
            // matching task.
            case CONTEXT_MENU_VIEW_TRACK_INFO:
                final Playlist localPlaylist1 = playlist;
                if (localPlaylist1 != null) {
                    AudioItem currentTrack = localPlaylist1.getItem(index);
                    if (currentTrack != null) {
                        currentTrack.getType().isLiveStream();
                        trackInfoItem = currentTrack;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
                playTrackAt(index);
                break;

            case CONTEXT_MENU_PLAY_NOW:
                playTrackAt(index);
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; otherwise the choice is consumed without effect.
            case CONTEXT_MENU_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_RESET_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    // For the track now playing, the service resets its position. The row's cache
                    // progress is reset to 0 whenever the cache service is bound. The list is
                    // redrawn only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setBytes(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setBytes(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else {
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

            // Offline play and save-for-later both skip live streams and items that are not
            // cacheable. They call the bound cache service directly when there is one, or send a
            // DOWNLOAD intent when there is not. AUTOPLAY is true here and false for
            // save-for-later.
            case CONTEXT_MENU_PLAY_OFFLINE:
                if (playlist != null) {
                    final AudioItem cacheTarget = playlist.getItem(index);
                    if ((cacheTarget != null) && cacheTarget.isCacheable() && !cacheTarget.getType().isLiveStream())
                                {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(cacheTarget.getUri(), false,
                                    true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.selrinex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.selrinex.extra.FROM_URI",
                                            cacheTarget.getUri());
                            intent.putExtra("com.selrinex.extra.AUTOPLAY",
                                            true);
                            startService(intent);
                        }
                    }
                }
                break;

            // This case matches offline play except that the download does not autoplay.
            case CONTEXT_MENU_SAVE_FOR_LATER:
                if (playlist != null) {
                    AudioItem cacheTarget = playlist.getItem(index);
                    if ((cacheTarget != null) && cacheTarget.isCacheable()
                            && !cacheTarget.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(cacheTarget
                                    .getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.selrinex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.selrinex.extra.FROM_URI",
                                            cacheTarget.getUri());
                            intent.putExtra("com.selrinex.extra.AUTOPLAY",
                                            false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one, nothing is sent.
            case CONTEXT_MENU_CANCEL_DOWNLOAD_OFFLINE:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem cacheTarget = playlist.getItem(index);
                        if (cacheTarget != null) {
                            audioCacheService.cancelDownload(cacheTarget.getUri());
                        }
                    }
                }
                break;

            // Like the download cases, deletion falls back to a DELETE intent when no cache
            // service is bound.
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem cacheTarget = playlist.getItem(index);
                    if (cacheTarget != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .deleteItem(cacheTarget.getUri());
                        }
                        else {
                            Intent intent = new Intent(
                                   "com.selrinex.AudioCache.action.DELETE", null,
                                   getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selrinex.extra.FROM_URI", cacheTarget.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups return the superclass result directly, skipping the result = true
            // below.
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

    /**
     * Creates the three dialogs. DIALOG_GET_TRACK_INFO is an indeterminate progress dialog whose
     * cancel stops the lookup. DIALOG_TRACK_INFO inflates audio_track_info into trackInfoView,
     * which onPrepareDialog fills each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the task and removes the dialog so the next lookup gets a fresh
            // one. With no task running, cancel leaves trackInfoItem as it is.
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    });
            break;

        // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState reach
        // into it. OK and cancel both clear showingTrackInfo, so a later save does not restore the
        // dialog.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(
                    R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the result view from the trackInfo strings. For
     * DIALOG_GET_TRACK_INFO, starts the lookup for trackInfoItem: MetadataTask for live streams,
     * AssetInfoTask for bundled assets, and RemoteTrackInfoTask otherwise. Each listener removes
     * the progress dialog, stores the texts, and shows DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set, which happens only in the lookup
            // listeners before they show this dialog.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows R.string.track_has_no_title instead of a blank
                    // line.
                    String labelText;
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        labelText = trackInfoTitle;
                    }
                    else {
                        labelText = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(labelText);
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern: a non-empty
                // value shows its heading, divider line and text, and an empty or null value hides
                // all three with GONE, so no space is left behind.
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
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

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll offset is restored only when a description is shown, because
                        // the description is the part that can make the view scrollable.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; before layout the
                            // scroll view has no content height and scrollTo would stop at 0.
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
            // Reads the field into a final local so the listeners below can capture it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried with MetadataTask on the item's URI, and the listener
                // builds the title and the shoutcast block from the result.
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    MetadataListener metadataListener = new MetadataListener() {

                        @Override
                        public void onMetadata(ShoutcastInfo result) {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;
                            // A null result or the shared ShoutcastInfo.empty() instance leaves
                            // only the item title and an empty shoutcast block.
                            if ((result != null) && (result != ShoutcastInfo.empty())) {
                                String newLine = System.getProperty("line.separator");
                                // Example: item title "Station" and song title "Song" become
                                // "Station", two line separators, then "Song". With an empty song
                                // title, only "Station" is shown.
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.getTitle()
                                            + newLine + newLine
                                            + result.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.getTitle();
                                }
                                // One status line, online when getStatus() is non-zero and offline
                                // at 0, followed by current and unique listeners, peak, maximum
                                // and bitrate, each on its own line through the string resources.
                                trackInfoShoutcast = (result.getStatus() != 0 ? getString(R.string.metadata_status_online)
                                                      : getString(R.string.metadata_status_offline))
                                      + newLine
                                      + getString(R.string.metadata_current_listeners,
                                                  result.getCurrentListeners(),
                                                  result.getUniqueListeners())
                                      + newLine
                                      + getString(R.string.metadata_peak_listeners,
                                                  result.getPeakListeners())
                                      + newLine
                                      + getString(R.string.metadata_max_listeners,
                                                  result.getMaxListeners())
                                      + newLine
                                      + getString(R.string.metadata_bitrate,
                                                  result.getBitrate());
                            }
                            else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Stream metadata has no artist, album or year, so those sections are
                            // blanked and hidden, while the description comes from the playlist
                            // item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item
                                    .getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // The task is stored before execute, so cancelling the progress dialog or
                    // destroying the activity can stop it.
                    MetadataTask metadataTask = new MetadataTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] {
                        item.getUri()
                    });
                }
                else {
                    trackInfoItem = item;
                    // Used by both the asset and the remote task. A null TrackInfo still opens the
                    // dialog, with only the title and description filled in.
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;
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
                            trackInfoDescription = item
                                    .getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened through an AssetFileDescriptor. The path is the playlist
                    // folder, or the fixed folder when there is no playlist, joined to the item
                    // URI with "/"; an empty folder leaves the URI as it is.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String assetPath = item.getUri();
                            // Example: folder "F" and URI "a.mp3" give "F/a.mp3".
                            String assetFolder = (playlist != null) ? playlist
                                    .getFolder() : "Radio97429/radio_playlist_464585_378700_97429";
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/"
                                        + assetPath;
                            }
                            // openFd throws IOException when the asset is missing, and the catch
                            // below still opens the info dialog with title and description.
                            AssetFileDescriptor fd = getAssets().openFd(
                                    assetPath);
                            infoTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Posting the fallback lets showDialog finish showing the progress
                            // dialog before it is removed and the result dialog is opened.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item
                                                .getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item
                                                .getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.getUri()});
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed after it has been shown
                // and a toast explains that no info is available.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Radio97429.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97429 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager is treated as
     * having one, and PHONE_TYPE_NONE as not.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Hands a playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
     * requires mounted external storage and a valid index. Live streams are refused with a toast
     * naming the sound type, and ringtones additionally need a phone radio. Results come back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        // The storage check comes first, so without external storage no playlist lookup is
        // attempted and the toast names the requested type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String typeString = ringtoneTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                                TOAST_LENGTH).show();
                    }
                    else {
                        // Notification and alarm sounds pass on any device; only TYPE_RINGTONE is
                        // refused without a radio.
                        if (hasCellularRadio() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, TOAST_LENGTH).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_LENGTH).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();
            }
        }
        else {
            String typeString = ringtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    TOAST_LENGTH).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, so callers pass only the three constants used in
     * onContextItemSelected.
     */
    private String ringtoneTypeLabel(int type) {
        String typeString;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            typeString = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeString = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeString = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. While the service is active, the text comes from its
     * now-playing title plus the current item's URI when shareable. Otherwise it describes the
     * playlist's current track, and as a last resort it says "listening to" the app name.
     */
    private Intent createShareIntent() {
        String itemText = "";
        // Example: title "Song" with a shareable URI "u" gives the listening_to text for "Song", a
        // space, then "u". A title equal to R.string.no_track is left out, leaving just "u".
        if ((audioService != null) && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0)
                    && !title.equals(getString(R.string.no_track))) {
                itemText = getString(R.string.listening_to, title);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if ((currentItem != null) && currentItem.hasShareableUri()) {
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += currentItem.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Only a playlist with a current index other than -1 is described here; otherwise
            // itemText stays empty and the app-name fallback applies.
            itemText = describeTrack(playlist.getCurrentItem());
        }
        // The fallback covers an active service with no usable title or URI, and the case with no
        // service and no current track.
        if (itemText.length() == 0) {
            itemText = getString(R.string.listening_to, ThemeHelper.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
        return shareIntent;
    }

    /**
     * Formats an item as the listening_to string around "title (album, artist, year)", leaving out
     * the empty parts and appending the URI when the item allows sharing it. An item without a
     * title is described by its URI alone, and a null item leaves the argument empty.
     */
    private String describeTrack(AudioItem item) {

        String itemText = "";
        if (item != null) {
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title "T", album "A", no artist and year "Y" give "T (A, Y)"; with only
                // an artist "R" it is "T (R)"; with none of the three it is just "T".
                if (hasAlbum || hasArtist || hasYear) {
                    itemText = title + " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                else {
                    itemText = title;
                }
                // The URI is added only for titled items; untitled items already use the URI as
                // their whole text.
                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.getUri();
                }
            }
            else {
                String fileName = item.getUri();
                if ((fileName != null) && (fileName.length() > 0)) {
                    itemText = item.getUri();
                }
            }
        }
        // Every branch returns the string wrapped in R.string.listening_to.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Connection to AudioService. On connect it stores the service from the ServiceBinder, marks
     * it bound, refreshes the UI, restarts blinking if this playlist is paused, and reconciles the
     * two playlists before the one-time auto-play check.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its service to AudioService, so a binder of
            // another type would throw ClassCastException here.
            audioService = ((AudioService)((ServiceBinder)service)
                    .getService());
            serviceBound = true;
            refreshPlaybackUi();
            // After onStop stopped the blinker, this restarts it when the service is paused on
            // this playlist.
            if ((audioService != null) && isPlayingPlaylist()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    BlinkTimer localTimer = blinker;
                    if (localTimer != null) {
                        localTimer.start();
                    }
                }
            }
            // Reconciliation needs both sides. Without a local playlist yet, the PLAYLIST_LOADED
            // or PLAYLIST_EXPANDED handler does it later through syncWithServicePlaylist.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                else {
                    // Playlists that do not match per Playlist.matches are left as they are, and
                    // the service keeps its own.
                    boolean sameTitles = playlist.matches(currentPlaylist);
                    if (sameTitles) {
                        // Adopt the service's playlist when it holds the same tracks.
                        playlist = currentPlaylist;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Here track 0 is played while the flag is still set, under the same rule as in
                // bindPlaylistList: a stopped service, or one paused on a different playlist.
                if (startPlaybackOnConnect) {
                    boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !onThisPlaylist)) {
                        playTrackAt(0);
                    }
                    startPlaybackOnConnect = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference, and onStart binds again
        // only after onStop has reset bindRequested.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the service, marks it bound and
     * requests "Radio97429_cache.dat" from it; on disconnect it clears the bound flag and
     * cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = ((AudioCacheService)((ServiceBinder)service)
                    .getService());
            cacheBound = true;
            audioCacheService.requestItem("Radio97429_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No feedback is shown for either result.
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    // Carries the service's current track and state over to the given playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist sourcePlaylist) {
        // Without a service or a source playlist, nothing is handed over.
        if ((audioService != null) && (sourcePlaylist != null)) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                // Playlist.resetSeed runs before the comparison each time the service already
                // holds a playlist.
                Playlist.resetSeed();
                // When the service already holds a playlist equal to this.playlist, the index is
                // not recomputed; only the playback state is copied below.
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(sourcePlaylist)) {
                        // If the service's playlist is a different playlist from the source, the
                        // method returns before setPlaylist, so the service keeps its own list.
                        return;
                    }
                    // The service's playlist index is trusted only when it points at the same item
                    // the service reports as current. Otherwise the current item is located in the
                    // source, first by item and then by URI.
                    int sourceCurrentIndex = currentServicePlaylist.getCurrentIndex();
                    if ((sourceCurrentIndex == -1)
                            || !AudioItem.areSame(currentServicePlaylist.getItem(sourceCurrentIndex), audioService
                                    .getCurrentItem())) {
                        AudioItem sourceCurrentItem = audioService
                                .getCurrentItem();
                        if (sourceCurrentItem != null) {
                            sourceCurrentIndex = sourcePlaylist
                                    .indexOf(sourceCurrentItem);
                            // Example: if the service is playing an item whose URI sits at index 4
                            // in the freshly loaded list but the item objects differ, indexOf
                            // gives -1 and indexOfUri gives 4.
                            if (sourceCurrentIndex == -1) {
                                sourceCurrentIndex = sourcePlaylist
                                        .indexOfUri(sourceCurrentItem.getUri());
                            }
                        }
                        else {
                            sourceCurrentIndex = -1;
                        }
                    }
                    if (sourcePlaylist
                            .isValidIndex(sourceCurrentIndex)) {
                        sourcePlaylist.setCurrentIndex(sourceCurrentIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including the
                // equal-playlist case above.
                sourcePlaylist.setPlaybackState(audioService.getState());
            }
            // Reached when the service had no playlist or the two were compatible; the source then
            // becomes the service's playlist.
            audioService.setPlaylist(sourcePlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist and
     * rebind the list. NOT_LOADED starts an expand, and ERROR with ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service has no
                // playlist or holds the one this activity had before the load; in that case the
                // service is switched to the new list after syncing.
                boolean servicePlaylistIsLocked = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService
                                .getPlaylist()
                                .isSamePlaylist(playlist))));
                RepeatMode currentMode = getRepeatMode();
                // Also read before the assignment below, so the new playlist inherits the shuffle
                // mode of the one it replaces, or the service's mode, or SEQUENTIAL. The repeat
                // mode comes from preferences.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio97429_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.setRepeatMode(currentMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);
                    bindPlaylistList(getListView());
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (servicePlaylistIsLocked) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    refreshPlaybackUi();

                    // Same blink rule as onServiceConnected, applied now that the loaded playlist
                    // may match the service's.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            BlinkTimer localTimer = blinker;
                            if (localTimer != null) {
                                localTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist wasn't found so start the expand on a service.
                expandPlaylist();
            }

            else if ("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save (the expand request already
                // asked the manager to save) and without refreshing the playback UI. The spinner
                // is hidden whether or not a playlist came back.
                boolean servicePlaylistIsLocked = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService
                                .getPlaylist()
                                .isSamePlaylist(playlist))));
                RepeatMode currentMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio97429_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.setRepeatMode(currentMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);
                    bindPlaylistList(getListView());

                    if (servicePlaylistIsLocked) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                hideRefreshSpinner();
            }

            else if ("com.selrinex.Radio97429.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            }

            else if ("com.selrinex.Radio97429.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since valueOf throws on any
                // other string; a missing extra is ignored.
                String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus inputStatus = PlaylistStatus.valueOf(status);
                    switch (inputStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Turns AudioService broadcasts into UI changes, but only while isPlayingPlaylist is true, so
     * broadcasts about another playlist are dropped without any change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The check runs before looking at the action, so errors and title changes from
            // another playlist are not shown either.
            if (isPlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.selrinex.extra.STATE");
                    // The state extra has to be a PlaybackState name; valueOf throws for a missing
                    // or unknown value.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // STOPPED resets the seek bar and time to zero, shows the play button and a
                    // steady time label. It blanks the title unless the title already reads
                    // R.string.no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeLabel("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Example: statusText "Song" becomes ""; statusText equal to the no_track
                        // string is left as it is.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // PAUSED keeps the time label blinking until PLAYING, PREPARING or STOPPED
                    // stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // PREPARING shows the service's now-playing text, switches to the pause button
                    // and resets the position to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (timeView != null)) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeLabel("0:00");
                        break;

                    default:
                        break;
                    }
                
                    // Every recognised state change, and every unrecognised one too, redraws the
                    // rows so the playing row's appearance follows the state.
                    final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }

                else if ("com.selrinex.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // The seek bar is looked up lazily because onStop nulls it. Without one, only
                    // the time label is updated.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeLabel(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra(
                                "com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeLabel(TimeFormatter.format(seekPosition));
                    }
                }

                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String newText = intent
                            .getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    if ((newText == null) || (newText.length() == 0)) {
                        newText = getString(R.string.no_track);
                    }
                    else {
                        // Example: with the service stopped and statusText "Song", a new non-empty
                        // text is replaced by "" to keep the stopped title blank. An empty or null
                        // text always becomes the no_track string.
                        if ((audioService != null)
                                && (audioService
                                        .getState() == PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText
                                        .equals(getString(R.string.no_track)))
                        {
                            newText = "";
                        }
                    }
                    setTrackTitle(newText);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Track changes are reflected through the other broadcasts.
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message; an error without a
                    // message changes nothing.
                    String msg = intent
                            .getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Shows the indeterminate progress view on the refresh item. If the item does not exist yet,
     * it sets startProgressWhenReady so onCreateOptionsMenu starts the spinner once the menu is
     * built.
     */
    private void showRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            item.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any pending request, so a menu built later does not start it again.
     */
    private void hideRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            item.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. It does nothing unless the service holds this
     * playlist. While the service is active, it shows the title (only when titleView is null), the
     * position and, if playing, starts the once-a-second progress loop; otherwise it shows 0:00.
     * Play/pause buttons follow isPlaying either way.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.isActive()) {
                    // titleView is null after onStop, after playTrackAt and before the first
                    // lookup, which are exactly the times the now-playing text needs to be
                    // re-read.
                    if (titleView == null) {
                        String titleText = audioService.getNowPlayingText();
                        setTrackTitle(titleText);
                    }
                    // A position of -1 means none is known and is shown as 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeLabel(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeLabel("0:00");
                    }
                    // The progress loop is started only while the service is playing, in place of
                    // an earlier one.
                    if (audioService.isPlaying() && (timeView != null)) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    setTimeLabel("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service once a second while it is playing. It updates the seek bar and the time,
     * and then reposts itself on the seek bar when there is one, or on the time view otherwise.
     * The loop ends by itself once the service stops playing, or when onStop removes the callback.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The seek bar path also passes -1 to setProgress, so an unknown position puts the bar
            // at its lowest value alongside the 0:00 label.
            if ((audioService != null)) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeLabel(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeLabel("0:00");
                    }
                    // Reposting only while playing means a pause stops the loop; refreshPlaybackUi
                    // restarts it on the next PLAYING state.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeLabel(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeLabel("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Blinks the time label while playback is paused. Each tick flips blinkState, so starting from
     * false the label goes INVISIBLE, then VISIBLE, and so on. AudioServiceReceiver and onStop
     * stop it and force the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeView != null) {
                // Ticks are skipped while timeView is null, so the phase is kept until the view is
                // found again.
                if (blinkState) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Puts the current playlist into the manager's shared slot and sends SAVE with the file name
     * "Radio97429_playlist.json". The slot is set before startService, so it already holds this
     * playlist when the service handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.selrinex.Radio97429.PlaylistManager.action.SAVE", null, this,
                Radio97429_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97429_playlist.json");
        Radio97429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends LOAD for "Radio97429_playlist.json" with the given maximum age.
     * PlaylistManagerReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
     * and NOT_LOADED leads to an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.selrinex.Radio97429.PlaylistManager.action.LOAD", null, this,
                Radio97429_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97429_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the playlist and playback state in the background. Complete
     * entries whose file is gone are marked unsaved. Queued items may be downloaded, stale PLAYING
     * or STREAMING entries are set to STOPPED, and the service's current item is marked PLAYING,
     * STREAMING or PAUSED. The Boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object> {
        Radio97429 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Radio97429 localActivity = activity;
            boolean added = false;
            // Nothing is checked without both a playlist and a cache service, and the task then
            // reports no change.
            if ((localActivity.playlist != null)
                    && (localActivity.audioCacheService != null)) {
                // When caching is disabled, keepFiles is false and every complete entry counts as
                // missing its file, so each one is marked unsaved.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownload();
                if (localActivity.audioService != null) {
                    boolean isPlaylistService = localActivity.playlist.isSamePlaylist(localActivity.audioService
                                    .getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem compareItem = (isPlaylistService ? localActivity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = localActivity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }                        
                        AudioItem item = localActivity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.getUri();
                            boolean playItem = item.isSameAs(compareItem);
                            if (localActivity.audioCacheService.hasItem(fromUri)) {
                                CacheItem previousItem = localActivity.audioCacheService
                                        .getItem(fromUri);
                                if (previousItem.isComplete()) {
                                    // Check if the file has disappeared
                                    boolean fileExists = ((keepFiles && (localActivity.audioCacheService != null) && (fromUri != null) && fromUri.length() > 0 &&
                                            new File(localActivity.audioCacheService.getFilePath(fromUri)).exists()));
                                    // Example: a complete entry whose file was deleted is marked
                                    // unsaved and sets added, so the list is redrawn after the
                                    // task.
                                    if (!fileExists) {
                                        localActivity.audioCacheService.setSaved(fromUri, false);
                                        added = true;
                                    }
                                }

                                // Auto-download applies only to entries already QUEUED, and only
                                // to cacheable items that are not live streams.
                                CacheState cacheState = previousItem.getState();
                                if (autoQueue && (cacheState == CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.getType().isLiveStream())
                                                {
                                        localActivity.audioCacheService.downloadItem(item
                                                .getUri(), false, false);
                                    }
                                }
                                else if ((cacheState == CacheState.PLAYING)
                                        || (cacheState == CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry is stopped unless the service
                                    // holds this playlist and this item is its current one.
                                    if (!isPlaylistService || !playItem) {
                                        // Prune a stale item.
                                        localActivity.audioCacheService.setState(fromUri, CacheState.STOPPED);
                                        added = true;
                                    }
                                }
                            }
                            // The current item's entry is set from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, PAUSED while
                            // paused, and left alone when stopped.
                            if (isPlaylistService) {
                                if (playItem) {
                                    if (localActivity.audioService.isPlaying())
                                        {
                                        if (localActivity.audioService.isStreaming()) {
                                            localActivity.audioCacheService.setState(fromUri, CacheState.STREAMING);
                                            added = true;
                                        }
                                        else {
                                            localActivity.audioCacheService.setState(fromUri, CacheState.PLAYING);
                                            added = true;
                                        }
                                    }
                                    else if (localActivity.audioService.isPaused()) {
                                        localActivity.audioCacheService.setState(fromUri, CacheState.PAUSED);
                                        added = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the missing-file check runs over the
                    // playlist.
                    int count = localActivity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }                        
                        AudioItem item = localActivity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.getUri();
                            if (localActivity.audioCacheService.hasItem(fromUri)) {
                                CacheItem previousItem = localActivity.audioCacheService
                                        .getItem(fromUri);
                                if (previousItem.isComplete()) {
                                    // Check if the file has disappeared
                                    boolean fileExists = ((keepFiles && (localActivity.audioCacheService != null) && (fromUri != null) && fromUri.length() > 0 &&
                                            new File(localActivity.audioCacheService.getFilePath(fromUri)).exists()));
                                    if (!fileExists) {
                                        localActivity.audioCacheService.setSaved(fromUri, false);
                                        added = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // added reports whether any entry changed; the loops stop early, with what has been
            // found so far, when the task is cancelled.
            return Boolean.valueOf(added);
        }

        /**
         * A cancelled task does not redraw, even if some entries were already changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final boolean updated = ((Boolean) result)
                    .booleanValue();
            if (!isCancelled()) {
                if (updated) {
                    BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of one still on screen instead of
     * queuing behind it. Empty or null messages are dropped.
     */
    private void showMessage(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // The toast is created lazily with empty text and given each message through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Switches between the play and pause buttons, showing pause only when the caller says
     * playback is active and the service holds this playlist. Example: active true with another
     * playlist in the service still shows play.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean showStop = (active && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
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
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up lazily, so it works after onStop and before the controls are first
     * used; without the view, the text is dropped.
     */
    private void setTimeLabel(String newText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(newText);
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it is saved and compared later
     * even when no title view exists.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop become service intents. Prev
     * and next use the service when it holds this playlist and otherwise move the local current
     * track. The shuffle and repeat indicators step through their modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                	// Play always hands this playlist to the service first, so the button starts
                	// this list even when the service was holding another one.
                	audioService.setPlaylist(playlist);
                	audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // TRACK_INDEX is the playlist's current index, or 0 without a playlist;
                    // PLAYER_TYPE 3 matches the value sent when binding in onStart.
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // local playlist's current index changes and the rows are redrawn, with nothing
                // played.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Next uses AdvanceMode.MANUAL for the local step.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, TOAST_LENGTH).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // The current mode comes from getShuffleMode, so the toggle follows the local
                // playlist first and then the service.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current
                // mode from preferences and writing the next one through setRepeatMode with a
                // toast.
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

}
