/*
 * Shows a list of radio and audio tracks with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it start-service intents. When the track resources make
 * the playlist expandable, Radio97415_PlaylistManager loads or expands it in the background, and
 * its broadcasts swap the result into the list and into the service; otherwise the playlist is
 * built straight from array resources. The service connection and three broadcast receivers are
 * set up in onStart and torn down in onStop, and the audio-service receiver acts only while the
 * service holds this screen's playlist. Long-press menus offer track info, sharing, ringtone
 * setting and cache actions. Track info is fetched by a background task behind a progress dialog
 * (id 3) and then shown in a second dialog (id 2). List position, track-info fields and progress
 * flags survive recreation through the saved instance bundle and the activity's private
 * preferences.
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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.CacheItem.CacheState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio97415 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Theme resource id, with -1 meaning not yet resolved; onCreate asks ThemeHelper only while it
     * is still -1.
     */
    int themeId = -1;
    /**
     * Resolver shared by every instance of this activity; onCreate uses it to pick the action bar
     * setup for the "list" screen.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
    private static boolean flurryInitialized = true;

    /**
     * Refreshed from PodcastPreferences on every onStart, so this initial STREAM value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver field doubles as a "registered" flag: onStart registers only when the field is
     * null, and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One toast is kept and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queuing another one behind it.
     */
    private Toast toast = null;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * with its play intent while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight so onStart does not issue a second bindService before the
     * first connects; onStop resets it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * These three flags gate both the context menu entries added in onCreateContextMenu and the
     * matching handling in onContextItemSelected, so both places must agree.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;	// state of context menu item
    /**
     * Decides in onCreateOptionsMenu whether the action bar share item is kept with a
     * ShareActionProvider or removed from the menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Background task fetching the info for pendingTrackItem; it is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared by the listener once results
     * arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose info is being fetched; it is saved under "GettingTrackInfo" so a recreated
     * activity sees a fetch in progress, and onPrepareDialog for dialog 3 reads it to start the
     * fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog (id 2) is up; set by the fetch listeners and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings below fill the sections of dialog 2 and are saved to and restored from
     * the instance bundle under matching keys; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view; captured in onSaveInstanceState while the
     * dialog shows, restored in onPrepareDialog, and reset to 0 whenever new info is fetched.
     */
    int trackInfoScrollY;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then shows the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * through the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;		// whether playlist can be expanded
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    private boolean autoPlayOnConnect;		// whether first track should automatically play after binding to service
    /**
     * List view state captured on save and restore, applied once in onResume and then cleared, so
     * later resumes keep the live scroll position.
     */
    private Parcelable listState;

    /**
     * Phase of the blink: each tick shows the time view when this is true and hides it when false,
     * then flips it.
     */
    private boolean blinkVisible = false;
    // toggles the current time display on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The null check is needed because currentTimeView is only looked up lazily in
            // setCurrentTimeText; two ticks make one full hide-and-show cycle.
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
     * Main-thread handler used by onPrepareDialog to post removeDialog and showDialog calls, so
     * they run after the current dialog preparation has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop so its loop stops checking items once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references are looked up lazily where used; onStop nulls trackTitleView and seekBar so
     * the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private ImageView albumArtView;

    /**
     * Bound service reference; it stays set after a disconnect and is only cleared in onDestroy,
     * so many guards test it together with isPlaylistPlaying.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose service is an AudioService, or this cast
            // throws a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            // update state of controls
            updatePlaybackUi();

            // If the service is paused on this screen's playlist, the blink restarts; this pairs
            // with onStop, which stops the blink and leaves the time visible.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service counts as having no playlist when it holds null or an empty one; in
                // that case this screen's playlist becomes the service's without further checks.
                boolean newList = servicePlaylist == null || servicePlaylist.size() == 0;

                if (newList) {
                    // service has no playlist yet, so give it this one and reset
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // When the lists match, this screen adopts the service's instance so both
                    // sides share one object and its current index, and the adapter is pointed at
                    // it. If neither branch applies, the service keeps its different playlist
                    // untouched.
                    playlist = servicePlaylist;
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Plays track 0 when the service is stopped, or paused on a different playlist.
                // The flag is cleared either way, so autoplay is tried at most once; refreshList
                // runs the same check, and whichever first sees both a playlist and a service does
                // it.
                if (autoPlayOnConnect) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service state; nothing in this class binds cacheServiceConnection, so cache actions
     * fall back to start-service intents while audioCacheService is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoadTask cacheTaskRunnable;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the cache service is asked for its item under a fixed file name before
            // any other cache call is made.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;

            audioCacheService.requestItem("Radio97415_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTaskRunnable = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure the content view
        setContentView(R.layout.audio_list);

        // The stub is swapped for the radio controls layout; NO_ID as inflated id keeps the root
        // view's own id from that layout instead of overriding it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView != null) {
                TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // An IllegalArgumentException from the parser is swallowed, which leaves
                        // the title with the layout's default color.
                        int textColor = ColorParser.parse("#bebebe");
                        titleView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else {
                // If inflation yields no view, the stub is hidden so it takes no space in the
                // layout.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are looked up only if not already known, and each routes its clicks
        // to onClick, which dispatches on the view id.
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

        // ActionBar styling
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The action bar is styled with the resolved "list" setup first and then the theme id,
            // so the theme is applied after the base setup.
            ThemeHelper.setupActionBar(ab, false, themeResolver.resolve(this, "list"));
            ThemeHelper.applyTheme(this, ab, themeId);
        }

        ListView listView = getListView();
        // Registering the list lets a long press call onCreateContextMenu with the row's
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);

        // Set when the saved state shows a track-info fetch was in progress; together with
        // showingTrackInfo it drops the saved-playlist age limit to 0 below.
        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; the keys here must match those used
        // there or the values silently come back as defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written back to the title view at once, so the title
            // survives rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayOnConnect = savedInstanceState == null;	// auto start playback only for new instances

        // While the manager is still loading or expanding (for example after recreation mid-load),
        // no playlist is built here; the manager's broadcast delivers it to
        // PlaylistManagerReceiver later.
        boolean createPlaylist = !Radio97415_PlaylistManager.isLoadingOrExpanding(this);
        if (createPlaylist) {
            // determine if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97415_track_types, R.array.Radio97415_track_files);
            if (playlistExpandable) {
                // start loading and expanding
                needRefreshAction = true;
                // Normally passes DateUtils.DAY_IN_MILLIS (86,400,000 ms), so a saved playlist up
                // to one day old may be reused; when track info was shown or being fetched it
                // passes 0 instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built directly from the resource arrays. Since
                // playlist is still null here, getPlayMode takes the service's shuffle mode if
                // bound and SEQUENTIAL otherwise; repeat always starts OFF.
                playlist = new PlaylistBuilder(this)
                        .setFolder("Radio97415/radio_playlist_464585_378700_97415")
                        .setResources(this, R.array.Radio97415_track_files, R.array.Radio97415_track_titles, R.array.Radio97415_track_descriptions, R.array.Radio97415_track_types)
                        .setLoadMode(LoadMode.AUTOMATIC)
                        .setShuffleMode(getPlayMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                refreshList(listView);
            }
        } else {
            // With no saved state the expandable and refresh-action flags were not restored, so
            // they are recomputed from the resources before deciding on the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97415_track_types, R.array.Radio97415_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expansion is already running, the refresh spinner is shown; before the menu
            // exists this only sets startProgressWhenReady.
            if (Radio97415_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);

        ActivityHelper.init(this);

        // Records the current rotation; displayRotation stays -1 if no display is returned.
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

        // Re-read on each start so a play mode changed elsewhere takes effect when the screen
        // comes back.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with a START action and player type 3; BIND_AUTO_CREATE creates the service if
        // needed, and the work that depends on it continues in onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The actions listed here must match the ones AudioServiceReceiver tests for; any
            // action not registered never reaches it.
            IntentFilter activityFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            activityFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            activityFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            activityFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            activityFilter.addAction("com.selrinex.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, activityFilter);
            }
        }

        // Registers for the two outcomes broadcast after setAsRingtoneType starts
        // SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the manager's load, save, expand and error outcomes;
            // PlaylistManagerReceiver reads the resulting playlist from the manager's static
            // current playlist.
            IntentFilter playlistFilter = new IntentFilter("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.selrinex.Radio97415.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // get current state, update UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: an EXPANDED status finishes the expansion,
        // a SAVED status reloads with the one-day age limit, and any other status does nothing
        // here.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio97415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // complete expansion
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload saved items
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and then dropped, so a later plain resume does not
        // jump back to an old scroll position.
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
        LifecycleHelper.onPause(this);

        super.onPause();

        // List position and current track go to preferences on every pause, so refreshList can
        // restore the scroll position even after the process is gone.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist on stop unless the manager is already saving or expanding
        // it, so two writes to the same file do not overlap.
        if (playlistExpandable && !Radio97415_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds afresh; receivers are unregistered
        // below for the same reason.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // onServiceConnected starts the blink again after the next onStart binds while paused,
        // and updatePlaybackUi the progress updater.
        if (blinker != null) {
            blinker.stop();
        }
        // The time view is forced visible so it is not left hidden mid-blink, and any pending
        // progress updates posted on it are removed.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Nulled so they are looked up again later; a null trackTitleView also makes
        // updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Hides the spinner and clears any pending startProgressWhenReady request.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Cancelling the loader keeps its listener from calling showDialog on a destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;

        // Clearing the drawables releases the album art bitmaps held by the view.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets it
        // to false.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is kept both in the bundle and in the field, and onResume applies and
        // clears the field.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no TrackInfoScrollY is written and a restore yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
     * Expansion is done by the manager service: an empty playlist is handed over through the
     * static setCurrentPlaylist, the intent carries only the resource array ids and the file name,
     * and PLAYLIST_EXPANDED or ERROR later ends the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97415.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97415_PlaylistManager.class);

        // Unlike onCreate, no resources are set here; the manager receives the array ids through
        // the intent extras instead.
        Playlist expandingPlaylist = new PlaylistBuilder(this)
                .setFolder("Radio97415/radio_playlist_464585_378700_97415")
                .setLoadMode(LoadMode.AUTOMATIC)
                .setShuffleMode(getPlayMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (expandingPlaylist != null) {
            Radio97415_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97415_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97415_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97415_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97415_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97415_playlist.json");
            // Asks the manager to save right after expanding, which is why the PLAYLIST_EXPANDED
            // handler does not call savePlaylist itself.
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The first call creates the adapter with the radio row layout; later calls only swap the
     * playlist in the existing adapter, so its row views are kept.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(Radio97415.this, playlist, R.layout.audio_list_row_radio97415));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the row and pixel offset saved by savePlaylistPosition; with nothing saved,
            // both default to 0 and the list shows from the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // start playback automatically on startup
            if (autoPlayOnConnect) {
                // Same autoplay rule as in onServiceConnected: play track 0 if the service is
                // stopped, or paused on a different playlist, then clear the flag.
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnConnect = false;
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, reads the adapter item at the same index, hands the
     * playlist to the service and sends it a play intent with TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // An index outside the adapter's range is not checked here; the item is fetched before any
        // service work is done.
        AudioItem track = (AudioItem) getListAdapter().getItem(trackIndex);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                // Nulling trackTitleView below makes the next updatePlaybackUi reload the
                // now-playing text from the service.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                trackTitleView = null;

                // While not bound, the play intent is reused for binding and the UI update waits
                // for onServiceConnected; when bound, the UI is refreshed at once.
                if (!serviceBound) {
                    // service was not running yet, so wait until it binds...
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position is shifted by playlistOffset, which defaults to 0, so row 4 plays
        // track 4; negative results are ignored.
        int playIndex = playlistOffset + position;
        if (playIndex >= 0) {
            playTrack(playIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Index of the first track shown in the list; the context menu handlers add it to a row
     * position to get the playlist index.
     */
    private int playlistOffset;	// index of first track in the list UI
    private Playlist playlist;	// playlist used by the list UI

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass a null message, so only taps on the repeat indicator show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes shuffle on both the local playlist and the service's playlist, which may be the same
     * object; the mode's name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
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
     * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getPlayMode() {
        ShuffleMode mode = null;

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

    /**
     * Stores the first visible row and its top in pixels, which is negative when the row is partly
     * scrolled off. For example, row 12 moved up by 30 px stores 12 and -30, and
     * setSelectionFromTop(12, -30) later puts it back.
     */
    private void savePlaylistPosition() {
        // save the current list position
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = v == null ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                // The playlist's player state name and current index are stored alongside the
                // scroll position in the activity's private preferences.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Two menu resources are inflated in order. The share intent is built once here, so the shared
     * text reflects the track playing when the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        } else {
        	menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeps a reference to the refresh item so showRefreshProgress can swap in the spinner,
        // and applies any spinner request made before the menu existed.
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

    /**
     * Returns true when handled here; otherwise ThemeHelper and then super get the item, so the
     * shuffle cases, which leave handled false, also reach them after changing mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            	break;

            // The list position is saved first so refreshList restores it once the expanded
            // playlist arrives.
            case R.id.refresh:
            	handled = true;
            	savePlaylistPosition();
            	expandPlaylist();
            	break;

            case R.id.share:
                handled = true;
                startActivity(createShareIntent());
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat options act only when a local playlist exists; otherwise they stay
            // unhandled and pass on to ThemeHelper and super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Short-circuit order matters: ThemeHelper is asked only when this switch did not handle
        // the item.
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service reference exists and holds the same playlist per isSamePlaylist; it
     * says nothing about whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The group id of each added item identifies the action and the item id carries the row
        // position, which onContextItemSelected shifts by playlistOffset again.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        int index = position + playlistOffset;

        // No entries are added for an index outside the playlist; a null item still gets the
        // options below under a generic header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // item title
                menu.setHeaderTitle(item.getTitle());

                // get track Info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // an option to set the selected audio as the ringtone
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone option also needs telephony, since hasPhoneService reports whether
                // the device can take calls.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // an option to set the selected audio as the notification sound
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // an option to set the selected audio as the alarm sound
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to super; otherwise the group id selects the action and the
     * item id plus playlistOffset gives the playlist index.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();

        if (itemId != -1) {
            int trackIndex = playlistOffset + itemId;
            switch (item.getGroupId()) {
                case 1:	// set as ringtone
                    if (ringtoneEnabled) {
                        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:	// set as notification sound
                    if (notificationSoundEnabled) {
                        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:	// set as alarm sound
                    if (alarmSoundEnabled) {
                        setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:	// share
                    if (shareEnabled) {
                        // The share text comes from buildTrackText, with the app-name text used if
                        // it is empty; a missing item or playlist shows an error toast instead.
                        Intent intent = null;
                        if (playlist != null) {
                        	AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String trackName = buildTrackText(item2);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the fetch.
                case 6:	// track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.getType().isLiveStream();
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // A bound cache service downloads directly and break leaves the switch; otherwise
                // a DOWNLOAD intent asks the cache service with AUTOPLAY true. Live streams and
                // non-cacheable items are skipped.
                case 11:	// download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.getUri(), false, true);
                                break;
                            }
                            Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.selrinex.extra.FROM_URI", item2.getUri());
                            serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Same as the previous case, but AUTOPLAY is false.
                case 12:	// download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.getUri(), false, false);
                                break;
                            }
                            Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.selrinex.extra.FROM_URI", item2.getUri());
                            serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; with none, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause and stop act only on the service's current track within this playlist,
                // after syncing the playlist and turning off autoplay.
                case 16:	// pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:	// stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current track, playback position and cached byte count are
                // both reset; for other tracks only the byte count is zeroed, and only if the
                // cache service is bound. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setBytes(playlist.getUri(trackIndex), 0);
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
                // A bound cache service deletes directly; otherwise a DELETE intent carrying the
                // item's URI goes to the cache service.
                case 19:	// delete
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.getUri());
                                break;
                            }
                            Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.selrinex.extra.FROM_URI", item2.getUri());
                            startService(serviceIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group counts as handled, even when its guards skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private View trackInfoView;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:	// track info
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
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
            case 3:	// getting track info
                {
                    // Indeterminate, since the fetch tasks report no progress.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the loader and removes the dialog, so the next
                    // showDialog(3) builds and prepares a fresh one. If no loader is set, cancel
                    // does nothing more.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown when its value is non-empty and set
        // to GONE otherwise; only the title always shows, falling back to a no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore scroll is posted so it runs after this preparation returns,
                        // once the new description text has been set on the view.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Runs on every preparation of dialog 3, including after recreation with a restored
            // pendingTrackItem, so an interrupted fetch starts again.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean isLiveStream = item.getType().isLiveStream();

                // Live streams get stream metadata from MetadataTask. Other items are read by
                // AssetInfoTask when bundled as assets, or by RemoteTrackInfoTask otherwise. Each
                // listener closes dialog 3, fills the fields and opens dialog 2.
                if (isLiveStream) {
                    pendingTrackItem = item;
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        @Override
                        public final void onMetadata(ShoutcastInfo shoutcastInfo) {
                        	removeDialog(3);
                            pendingTrackItem = null;
                    	    // The empty ShoutcastInfo is compared by reference, so only that exact
                    	    // instance counts as no metadata.
                    	    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    	        String nl = System.getProperty("line.separator");
                    	        // With a song title the two are joined by a blank line: "Station"
                    	        // and "Song" give "Station", two line separators, then "Song".
                    	        if (shoutcastInfo.getSongTitle().length() > 0) {
                    	            trackInfoTitle = item.getTitle() + nl + nl + shoutcastInfo.getSongTitle();
                    	        } else {
                    	            trackInfoTitle = item.getTitle();
                    	        }
                    	        // A status of 0 is shown as offline and any other value as online;
                    	        // listener counts and bitrate follow, one per line.
                    	        int onlineStatus = shoutcastInfo.getStatus();
                    	        StringBuilder sb = new StringBuilder();
                    	        sb.append(onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                    	        sb.append(nl);
                    	        sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()));
                    	        sb.append(nl);
                    	        sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners()));
                    	        sb.append(nl);
                    	        sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners()));
                    	        sb.append(nl);
                    	        sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate()));
	                	        trackInfoShoutcast = sb.toString();
                        	} else {
                    	        trackInfoTitle = item.getTitle();
    	                	    trackInfoShoutcast = "";
                    	    }
                            // Stream metadata has no artist, album or year, so those sections are
                            // emptied and hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoLoader = null;
                            showDialog(2);
                        }
                    };

                    // The task is kept in trackInfoLoader so cancelling the dialog or destroying
                    // the activity can cancel it.
                    MetadataTask task = new MetadataTask(listener);
                    trackInfoLoader = task;
                    String[] args = new String[1];

                    args[0] = item.getUri();
                    task.execute(args);

                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                        	removeDialog(3);
                            pendingTrackItem = null;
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
                            trackInfoLoader = null;
                            showDialog(2);
                        }
                    };

                    // Both non-live listeners share one TrackInfoListener; only the task and its
                    // input differ between assets and remote URIs.
                    boolean assetResource = item.isAsset();
                    if (assetResource) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoLoader = task;

                        try {
                            // load from embedded resource
                            String fileName = item.getUri();
                            // The asset path is the folder plus the item URI: a URI "track.mp3" in
                            // folder "Radio97415/radio_playlist_464585_378700_97415" becomes that
                            // folder, a slash and "track.mp3". An empty folder leaves the URI
                            // alone.
                            String folder = playlist != null ? playlist.getFolder() : "Radio97415/radio_playlist_464585_378700_97415";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor[] args = new AssetFileDescriptor[1];

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which ends in the catch below.
                            args[0] = getAssets().openFd(fileName);
                            task.execute(args);
                        } catch (IOException e) {
                            // On failure the dialog swap is posted rather than done here, since
                            // this runs inside dialog 3's preparation; the info then shows just
                            // the title and description.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                    	removeDialog(3);
                                        pendingTrackItem = null;
                                        trackInfoLoader = null;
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
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoLoader = task;
                        String[] args = new String[1];

                        args[0] = item.getUri();
                        task.execute(args);
                    }
            	}
            } else {
                // No pending item means nothing to fetch, so dialog 3 is removed through a posted
                // call and a failure toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                        	removeDialog(3);
                            Toast.makeText(Radio97415.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Determines whether the app can receive telephony intents.
     * <p/>
     * Used to control the "Set as ringtone" menu item (users with no
     * telephony capabilities cannot even respond to an incoming telephone
     * call).
     *
     * @return true if the app can be notified of telephone calls.
     */
    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the audio item at the given index as a ringtone, notification or alarm sound on the device.
     *
     * @param index the index of the audio item within the playlist.
     * @param type  the ringtone type (ringtone, notification or alarm sound).
     */
    private void setAsRingtoneType(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // found, not a live stream, and telephony present for the ringtone type. Each failure
        // shows its own toast.
        boolean hasMedia = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasMedia) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // disallow live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // disallow setting as a ringtone without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // start an intent service to set the ringtone source
                        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        // The item itself, its folder and the type go to SetRingtoneService, whose
                        // outcome comes back as a broadcast to SetRingtoneReceiver.
                        ringtoneServiceIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneServiceIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneServiceIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Creates an intent to send the current track to other apps.
     *
     * @return the share intent.
     */
    private Intent createShareIntent() {
        // While the service is active, the text is the listening_to string around the now-playing
        // text, skipped when empty or equal to no_track, followed by the current item's shareable
        // URI. With an empty name and a shareable URI, the text is the bare URI.
        String trackName = "";
        if (audioService != null && audioService.isActive()) {
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
            	trackName = getString(R.string.listening_to, name);
            }

        	AudioItem item = audioService.getCurrentItem();
        	if (item != null && item.hasShareableUri()) {
        		if (trackName.length() > 0) {
                	trackName += " ";
        		}
        		trackName += item.getUri();
        	}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without an active service, the playlist's current item is described with
            // buildTrackText, as long as some index is current.
            trackName = buildTrackText(playlist.getCurrentItem());
        }
        // Falls back to the listening_to string with the app name, so the shared text is never
        // empty.
        if (trackName.length() == 0) {
            trackName = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackName);
        return intent;
    }

    /**
     * The result is always the listening_to string around the built text. Title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)", followed by a space and the URI
     * when it is shareable.
     */
    private String buildTrackText(AudioItem item) {
    	String trackName = "";
    	if (item != null) {
            trackName = item.getTitle();
            if (trackName != null && trackName.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year appear in that order, comma separated inside parentheses,
                // and only the non-empty ones are included.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.hasShareableUri()) {
                    String url = item.getUri();
                    if (trackName.length() > 0) {
                    	trackName += " ";
                    }
                    trackName += url;
                }
            } else {
                // Without a title the text is the item's URI, or empty when the URI is null or
                // empty.
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    trackName = item.getUri();
                } else {
                    trackName = "";
                }
            }
        }
    	return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks whether the cached file of the given item exists on storage.
     */
    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the URI is non-empty and the file at the
        // service's path for that URI exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Loads the contents of the playlist via a background service.
     *
     * @param maxAgeInMilliSecs the maximum age of a saved playlist that may be used
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        // The manager reads the playlist from the JSON file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the latter makes the receiver start an expansion.
        Intent loadIntent = new Intent("com.selrinex.Radio97415.PlaylistManager.action.LOAD", null, this, Radio97415_PlaylistManager.class);
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97415_playlist.json");
        // The age limit in milliseconds comes from the caller: one day from onCreate and
        // onRestart, or 0 while track info is involved.
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(loadIntent);
    }

    /**
     * Saves the main playlist to local storage.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static current playlist just before the service starts.
        Intent saveIntent = new Intent("com.selrinex.Radio97415.PlaylistManager.action.SAVE", null, this, Radio97415_PlaylistManager.class);
        saveIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97415_playlist.json");
        Radio97415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether any entry
     * changed, so onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97415 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changes;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so isSameAs has something to compare against and no item here is treated as
                    // current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changes = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A complete entry loses its saved flag when caching is disabled
                                // or its file is missing on storage.
                                if (cacheItem.isComplete() && !(cleanup && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changes = true;
                                }

                                CacheState cacheState = cacheItem.getState();

                                // With auto download on, queued cacheable non-live items are
                                // downloaded without autoplay; otherwise a PLAYING or STREAMING
                                // entry that is not the current track is set to STOPPED.
                                if (queue && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it as is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                        changes = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-flag check runs, since no item can
                    // be known as current.
                    int count = activity.playlist.size();
                    changes = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).isComplete()
                                    && !(cleanup && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changes = true;
                            }
                        }
                    }
                }
            } else {
                changes = false;
            }

            // Boxed because the task uses raw AsyncTask types and returns Object.
            return new Boolean(changes);
        }

        @Override
        protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean) result;
            // The list is redrawn only for a non-cancelled run that changed at least one entry.
            if (!isCancelled() && changes) {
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

    /**
     * Displays a message to the user as a toast.
     *
     * @param message the text of the message to show.
     */
    private void showToast(String message) {
        // Empty and null messages are ignored; the single toast is created on first use and then
        // reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
        	int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist, passing player type 3.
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
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the local current index moves and the list is redrawn.
                if (isPlaylistPlaying()) {
                    Intent prevIntent =	new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                	if (playlist != null) {
                		playlist.advance(AdvanceMode.MANUAL);

                		BaseAdapter adapter = (BaseAdapter) getListAdapter();
                		if (adapter != null) {
                    		adapter.notifyDataSetChanged();
                		}
                	} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                if (getPlayMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // for example a stored ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
                RepeatMode mode = getRepeatMode();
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

    /**
     * Displays an indeterminate progress indicator to show that the app is
     * doing something that may take a while.
     */
    private void showRefreshProgress() {
        // Before the options menu exists there is no item to change, so the request is remembered
        // and onCreateOptionsMenu shows the spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the indeterminate progress indicator in the ActionBar.
     */
    private void hideRefreshProgress() {
        // Clearing the pending flag also cancels a spinner requested before the menu was created.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Broadcasts from the audio service are ignored unless the service holds this screen's
     * playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Preparing shows the pause button, stops the blink with the time visible,
                        // and zeroes the seek bar and the time text.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time, shows play, and clears the title
                        // unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updatePlaybackUi, which also schedules
                        // progressUpdater one second later.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blink, making the frozen time flash on and off.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Redrawn after every state change so the rows can reflect the new playback
                    // state.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // The position extra feeds both the seek bar and the formatted time;
                        // without a seek bar only the time text changes.
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no-track string. Non-empty text is blanked while
                    // the service is stopped, unless the title already shows no-track.
                    String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            PlaybackState playbackState = audioService.getState();
                            if (playbackState == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97415 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback controls to reflect the current state of the service.
     */
    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist; an inactive service just shows "0:00"
        // and the play button.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is taken from the service only when trackTitleView is null, which
                // holds after onStop or playTrack and on first use.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known, so "0:00" is shown instead.
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // Existing progress callbacks are removed before posting, so repeated calls keep
                // one update chain instead of starting parallel ones.
                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the current time display to the given value.
     *
     * @param currentTimeText the time text.
     */
    private void setCurrentTimeText(String currentTimeText) {
        // The view is looked up on first use and kept; onStop leaves it set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Sets the track title display and remembers it as the status text.
     *
     * @param title the title text.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the title view is missing, so the bundle and the no-track
        // checks still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes seek bar and time once a second while the service is playing; each run reposts
     * itself, and the chain ends on the first run that finds playback stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // With a seek bar, the chain is posted on it; without one, it is posted on
            // currentTimeView, which onStop clears of callbacks.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Only rescheduled while playing, so a pause or stop ends the chain until
                    // updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // determine if the audio service is connected to this playlist
                boolean matches = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // Both modes are read before the playlist field is replaced, so getPlayMode still
                // returns the old playlist's shuffle mode and it carries over to the loaded one.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playMode = getPlayMode();

                // use the loaded playlist, forget the one built in
                Playlist loadedPlaylist = Radio97415_PlaylistManager.getCurrentPlaylist();

                // A null loaded playlist leaves the built-in one, the list and the service
                // unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // set the repeat and shuffle modes
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playMode);
                    // Moves the service's current track and playback state over to the new
                    // playlist before the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshList(getListView());

                    // Saving right after loading rewrites the JSON file with the modes just
                    // applied.
                    savePlaylist();

                    // matches was computed against the old playlist: true when the service had no
                    // playlist or the same one, and then the service is switched to the loaded
                    // one.
                    if (matches) {
                        // reset the audio service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    // update state of controls
                    updatePlaybackUi();

                    // Restarts the blink when the service is paused on the new playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand playlist
                expandPlaylist();
            } else if ("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // determine if the audio service is connected to this playlist
                boolean matches = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // Same swap as for a loaded playlist, but without saving; the expand request
                // already asked the manager to save.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playMode = getPlayMode();

                // use the expanded playlist, forget the one built in
                Playlist loadedPlaylist = Radio97415_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // set the repeat and shuffle modes
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(playMode);
                    syncServicePlaylist(playlist);

                    refreshList(getListView());

                    if (matches) {
                        // reset the audio service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner is hidden even when no expanded playlist was delivered.
                hideRefreshProgress();
            } else if ("com.selrinex.Radio97415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selrinex.Radio97415.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                // ERROR_EXPANDING has an effect, hiding the spinner.
                String state = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // something went wrong expanding the playlist
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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
     * Hands newPlaylist to the service while keeping the service's current track and playback
     * state where they can be matched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // This local shadows the field: here playlist is the service's playlist and
            // this.playlist is the screen's.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                Playlist.resetSeed();
                // If the service's playlist is neither equal to the screen's nor the same as
                // newPlaylist, the method returns and the service keeps its own playlist.
                if (!playlist.isEqualTo(this.playlist)) {
                    if (!playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if its item is the one playing. For
                    // example, index 3 holding the current item makes 3 current in the new list;
                    // otherwise the playing item is searched in the new list by identity, then by
                    // URI.
                    int newIndex = playlist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(playlist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The service's playback state is copied only when the service had a playlist; a
                // service without one just receives newPlaylist.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Updates the state of the Play and Pause buttons.
     *
     * @param playing whether the audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Shows pause instead of play only while the service holds this playlist; in every other
        // case play is visible and pause hidden.
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
}
