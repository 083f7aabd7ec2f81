/*
 * Shows a radio playlist as a list screen, drives playback through a bound AudioService and
 * mirrors its state in a title line, a time text, a seek bar and play/pause buttons. The playlist
 * is either built straight from resource arrays or, when it is expandable, loaded or expanded by
 * Radio97398_PlaylistManager, which reports back by broadcast. Receivers registered in onStart and
 * unregistered in onStop feed those playlist results and the service's playback broadcasts into
 * the activity's fields. The activity and the service share Playlist objects; onServiceConnected
 * and handOverPlaylist decide which instance both hold and which track stays current. Track info
 * dialog data, the title text and the progress flags survive recreation through the instance
 * state, while list position and repeat/shuffle modes are kept in shared preferences.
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

public class Radio97398 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enabled = true;
    private TextView titleView;
    private TextView timeView;
    private SeekBar progressBar;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set by showProgress when the refresh item does not exist yet, so onCreateOptionsMenu can
     * show the spinner once the item is created; saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists, which are the only ones the playlist manager can reload or expand.
     */
    private boolean needRefreshAction;
    /**
     * The activity's playlist. It may be swapped for the service's instance in onServiceConnected
     * or for the manager's current playlist in PlaylistManagerReceiver, and it stays null until
     * one of the load paths fills it.
     */
    private Playlist playlist;
    /**
     * Added to a list row position to get a playlist index in onListItemClick, onCreateContextMenu
     * and onContextItemSelected; with a value of 0 the row position and playlist index are equal.
     */
    private int listOffset;
    /**
     * True only when onCreate ran without saved state. The first of onServiceConnected or
     * updateListView that sees both a playlist and a bound service may start track 0, then clears
     * this so auto-play happens at most once per fresh start.
     */
    private boolean initialLoad;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound is set once the connection callback runs; bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flipped by each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity, so runnables posted through it run later on
     * the UI thread; onPrepareDialog uses it to remove and show dialogs after its own work
     * returns.
     */
    private final Handler handler = new Handler();
    private CacheLoadTask playlistLoader;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shuffleAvailable = false;
    /**
     * Background pass that reconciles cache entries with playback; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 marks the theme colour as not yet resolved; onCreate fills it from ThemeHelper.getThemeId
     * and it is reused for action bar styling and the share fallback text.
     */
    int themeColor = -1;


    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;

    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onCreate uses it to tell that a dialog must be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The track info fields hold the text the info dialog shows; the metadata listeners in
     * onPrepareDialog fill them and onSaveInstanceState stores them so the dialog can be filled
     * again after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, recorded only while the dialog is
     * showing and reapplied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read by onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; non-null means the progress dialog is waiting for a
     * result. It is saved as a parcelable so a fetch interrupted by recreation can be started
     * again.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch in flight; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by each result listener.
     */
    TrackInfoTask trackInfoTask;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the track_types resource marks the playlist as expandable; it selects the
     * manager-based load path and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * List view scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied
     * once in onResume.
     */
    private Parcelable listState;

    /**
     * The refresh action item whose action view is swapped for a spinner; null when the menu has
     * not been created yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * The last text passed to setTitleText; saved with the instance state and compared against the
     * no_track string to decide when the title may be blanked.
     */
    private String statusText;

    // Theme helper.
    private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();

    /**
     * On connection the service is cached, the display refreshed, the blinker restarted if this
     * playlist is paused, and then the activity and service playlists are reconciled before the
     * one-time auto-play check.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the service returns a ServiceBinder; any other binder type throws
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects whatever playlist the
            // service held when the connection came up; the broadcast receivers refresh it again
            // as state changes arrive.
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A paused service on this playlist is shown by blinking the time text, the
                    // same signal the Paused broadcast gives.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes the activity's list so
                    // the play button has tracks to start; setAutoPlay is given false in this path
                    // and the ones below.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no tracks yet.  Give it the activity's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                    } else {
                        // Switch to the service's playlist when it matches this one.
                        if (playlist.matches(servicePlaylist)) {
                            // Save a handle to the new list.
                            playlist = servicePlaylist;
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play starts track 0 when the service is stopped, or paused on some
                    // other playlist. Example: service paused on this same playlist gives isPaused
                    // true and playingThisPlaylist true, so nothing starts and the user's pause is
                    // kept. The flag is cleared either way.
                    if (initialLoad) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The same ServiceBinder cast as the audio connection; cacheBound marks that
            // cacheService can be called directly instead of through intents.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheBound = true;

            // Load the cache database.
            cacheService.requestItem("Radio97398_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the loader with the service means a later connection starts from no pending
            // load.
            playlistLoader = null;
        }
    };

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * playlist, a missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service should follow the reload
                // when it has no playlist or still holds the old activity playlist, not when it is
                // playing some other list.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the assignment below, because getShuffleMode reads
                // the old playlist; the repeat mode comes from preferences, so the reloaded list
                // inherits the user's current choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current playlist rather than
                // in the broadcast extras; a null value leaves the screen untouched.
                Playlist currentPlaylist = Radio97398_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // This runs before the list view update, so a service on this playlist keeps
                    // its current track in the new list. When updateService holds, the
                    // setPlaylist below repeats the switch.
                    handOverPlaylist(playlist);

                    updateListView(getListView());
                    // Writes the freshly loaded list back through the manager, which also makes it
                    // the manager's current playlist again.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    // Display and blinker are refreshed after the swap because
                    // isPlayingThisPlaylist now compares against the new list.
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from resources in the
                // background.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as a completed load, but nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio97398_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    handOverPlaylist(playlist);
                    updateListView(getListView());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner is hidden even when no current playlist came back, so a failed
                // expansion does not leave it spinning.
                hideProgress();
            }
            else if ("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selrinex.Radio97398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name the enum does not define. Only
                // ERROR_EXPANDING changes the screen, by stopping the spinner.
                String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Mirrors the audio service's broadcasts on screen, but only while the service holds this
     * activity's playlist; broadcasts about any other playlist are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selrinex.extra.STATE");
                    int playerType = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: title from the service, pause button
                        // shown, progress and time reset to zero. The blinker is stopped and the
                        // time forced visible because a stop can land on the invisible phase.
                        case Preparing:
                            // Clear display and show 0 time.
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop sets progressBar to null, so it is looked up again before
                            // use.
                            if (progressBar == null) {
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayButtons(false);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked after a stop unless it currently shows the
                            // no_track message, which stays visible.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTitleText("");
                                }
                            }
                            break;

                        case Playing:
                            updateNowPlaying();
                            updatePlayButtons(true);
                            if (blinker != null) {
                                if (timeView != null) {
                                    blinker.stop();
                                    timeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused shows the play button and starts the blinker; the Preparing,
                        // Stopped and Playing cases stop it again.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows, so per-row playing indicators follow
                    // the service.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    // The seek position extra, defaulting to 0, drives both the bar and the
                    // formatted time; without a seek bar only the time text changes.
                    if (progressBar != null) {
                        // Use the seek progress to set both the seek bar and the seek position.
                        int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        // Just set the current seek position, time.
                        int seekPos = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the now playing text.
                    String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // A null or empty now-playing text is replaced by the no_track string.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        // While stopped, a real track name is replaced by an empty title, matching
                        // the blanking done in the Stopped case; the no_track message is left as
                        // it is.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    // Keep the title cleared while stopped.
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTitleText(nowPlaying);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // Show the error message.
                    String errorText = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    // An error message replaces the title only when the broadcast carries one.
                    if (errorText != null) {
                        setTitleText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's outcome broadcasts; both the success and the error action are
     * accepted and leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97398 owner;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the time text between visible and invisible. Callers start it on pause and,
     * when stopping it, force the time visible again because the last tick may have hidden it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position once and reschedules itself every 1000 ms while the service is
     * playing; once playback stops the loop ends, and updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1, which
                    // ProgressBar clamps to 0, and the time shows 0:00.
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        progressBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through a view uses the UI thread's queue, so the update runs on
                        // the main thread.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below.
        setContentView(R.layout.audio_list);

        // The stub is replaced by the radio control layout; setInflatedId(View.NO_ID) keeps the
        // inflated root's own id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                // A local view is used here, so the titleView field stays null and setTitleText
                // looks it up later.
                TextView titleView = (TextView)view.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // A parse failure is ignored and the title keeps its layout colour.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {

                    }
                }
            }
        }

        // Each button is found once and sends its clicks to onClick, which dispatches on the view
        // id.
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

        // Set up the action bar and theme colors.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int listTag = themeHelper.resolve(this, "list");
            ThemeHelper.setupActionBar(actionBar, false, listTag);
            ThemeHelper.applyTheme(this, actionBar, themeColor);
        }

        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu for the pressed row.
        registerForContextMenu(listView);

        // Set when the info dialog was showing or a fetch was in progress at save time; it forces
        // a maximum age of 0 for the playlist load below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore the state of the track info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                restoredTrackInfo = true;
            }

            // getParcelable returns null when no fetch was in progress at save time.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfo = true;
            }

            // Restore the data for the track info dialog.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the playlist track list state.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTitleText also writes statusText back, so the value saved next time matches
                // what is shown.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start playing automatically only when the activity starts fresh.
        initialLoad = (savedInstanceState == null);

        // Set up the playlist.
        if (!Radio97398_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle the activity chooses how to get the list; when it is
            // already loading or expanding, its broadcast will deliver the list and only the flags
            // need setting.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97398_track_types, R.array.Radio97398_track_files);
            if (playlistExpandable) {
                // Presence of the track_types array resource indicates the playlist may be expanded.
                // Load the saved playlist through the playlist manager.

                needRefreshAction = true;

                // The maximum age passed to the manager is 0 when a track info dialog is being
                // restored and 86,400,000 ms (24 hours) otherwise.
                long maxAge = (showingTrackInfo || restoredTrackInfo) ? 0 :
                        86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // This playlist is not expandable, so build it from the resources.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder("Radio97398/radio_playlist_464585_378700_97398")
                        .setResources(this, R.array.Radio97398_track_files, R.array.Radio97398_track_titles,
                                R.array.Radio97398_track_descriptions, R.array.Radio97398_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                // The adapter is created now because this path needs no broadcast to fill the
                // list.
                updateListView(listView);
            }
        } else {
            // After recreation the flags came from the saved state, so they are only computed on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97398_track_types, R.array.Radio97398_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets a spinner; showProgress defers it until the menu exists.
            if (Radio97398_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // Remember the screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 3; onClick sends the same
            // type with play requests.
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the now playing display.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable list is refreshed: an EXPANDED status leads to a
        // new expansion, a SAVED status to a load that accepts a copy up to 24 hours old.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus playlistStatus = Radio97398_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list view position.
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
        // The list position is written to preferences on every pause so updateListView can restore
        // it even after the process is gone.
        LifecycleHelper.onPause(this);

        super.onPause();

        // Save the list scroll position.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do here.
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable) {
            // Skipped while the manager is busy so a save does not overlap an expansion that will
            // save on its own.
            if (!Radio97398_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        // Clearing titleView also makes the next updateNowPlaying rewrite the title, since it only
        // sets the title when this field is null.
        titleView = null;
        progressBar = null;
        // The spinner is hidden here and shown again through startProgressWhenReady or the
        // expansion status check in onCreate.
        hideProgress();

        // The blinker and the progress loop are started again by onServiceConnected and
        // updateNowPlaying after the next onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending track info fetch and drops references to the service, the item and
        // the album art images.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Release references held by the activity.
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
        // Flag that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list view's current position.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save the track info in-progress state.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save the track info metadata.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from a showing dialog; otherwise no TrackInfoScrollY is
        // written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save the playlist track list state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Keep the list view state until onResume restores it.
        listState = state.getParcelable("listState");
    }

    /**
     * Rebuilds the playlist from resources in the background: an empty list with the folder and
     * modes goes to the manager as its current playlist, then an EXPAND request names the four
     * resource arrays and the JSON file to save to, and the spinner is shown until the result
     * broadcast.
     */
    private void expandPlaylist() {
        // Cache didn't have a list, or request to refresh playlist.
        // Expand the playlist in the background.
        Intent intent = new Intent("com.selrinex.Radio97398.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97398_PlaylistManager.class);
        // The shuffle mode is taken from the list being replaced so the expanded one keeps it.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97398/radio_playlist_464585_378700_97398")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(shuffleMode)
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();
        if (newPlaylist != null) {
            // The manager receives the list through its static current playlist before the request
            // starts.
            Radio97398_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97398_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97398_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97398_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97398_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97398_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        }
        else {
            // Without a new list the user is told and the view keeps showing the old playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, restores the saved
     * scroll position from preferences and then runs the one-time auto-play check.
     */
    private void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                // Create and populate the list adapter.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97398));
            }
            else {
                // The list has been reloaded or expanded.  Update the list contents.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list view position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Both values default to 0, so a first run starts at the top of the list.
                int savedPosition = settings.getInt("listIndex", 0);
                int savedTop = settings.getInt("listTop", 0);
                // setSelectionFromTop puts the saved row at the saved pixel offset, so a partly
                // scrolled row lands where it was.
                getListView().setSelectionFromTop(savedPosition, savedTop);
            }


            // The same auto-play rule as in onServiceConnected; whichever of the two sees a
            // playlist and a bound service first consumes the flag.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    // Start playing.
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Makes the given index current on the activity's playlist, hands that playlist to the service
     * and sends a play request with TRACK_INDEX. The index is read through the adapter, so it must
     * be a valid adapter position.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Set the current track.
            playlist.setCurrentIndex(index);
        }

        // Get the selected track.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            // Set the service's current playlist.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            // Send a "Start playing" intent to the audio service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateNowPlaying write the new track's
            // title.
            titleView = null;

            // When no binding exists yet, the play intent itself is used to bind, and the
            // connection callback refreshes the display; otherwise the display is refreshed right
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int index, long id) {
        // A row position plus the offset gives the playlist index; a negative result is ignored.
        int adapterIndex = listOffset + index;
        if (adapterIndex >= 0) {
            playTrack(adapterIndex);
        }

        super.onListItemClick(listView, view, index, id);
    }


    // Change the current repeat mode and save it in preferences.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Set the repeat mode in the service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode in the activity's playlist.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save the repeat mode in the preferences.
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously, so a getRepeatMode call straight
                // after sees the new value.
                editor.commit();
            }
        }

        // Show a message notification to confirm the change.
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    // Change the current shuffle mode and save it in preferences.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Set the shuffle mode in the activity's playlist.
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        // Update the service's playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // If the service has a playlist, set the shuffle mode there as well.
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
        }

        // Save the shuffle mode in the preferences.
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show a message notification to confirm the change.
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    // Get the current shuffle mode.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and its top edge in pixels. Example: row 5 scrolled 30 pixels
     * above the list top saves index 5 and top -30, and setSelectionFromTop(5, -30) puts it back.
     * The player state and current track are saved alongside.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        // With no child views, as in an empty list, the offset is 0.
        int top = topView == null ? 0 : topView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // Save the player state and the current track.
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
        // The radio menu is inflated first and the default menu appended after it.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item and its provider are set up only when shuffleAvailable is true; otherwise
        // the item is removed. The provider records its history in share_history.xml.
        if (shuffleAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Inflate system menu commands.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Show or hide the refresh button depending on whether this playlist can be refreshed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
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
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;


            case R.id.refresh:
                // Force a reload of the playlist after saving the current list position.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                handled = true;
                startActivity(createShareIntent());
                break;

            case R.id.shuffle_mode_on:
                // Set shuffle mode on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Set shuffle mode off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Set repeat mode off.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set repeat mode on for single track.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Set repeat mode on for all tracks.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (!ThemeHelper.handleOptionsItem(this, item)) {
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    // Returns true if the audio service holds this activity's playlist.
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The list is the only view registered for a context menu, so menuInfo carries an adapter
        // position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int position = info.position;
        int index = position + listOffset;
        // Invalid indices get no menu entries at all.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // A ringtone entry is offered only on devices that hasTelephony accepts.
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;

        int position = menuItem.getItemId();
        if (position != -1) {
            int index = listOffset + position;

            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String nowPlaying = buildShareText(item);
                                if (nowPlaying.length() == 0) {
                                    // Fall back to sharing the name of this app.
                                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                                }
                                // Sharing a row builds a plain text ACTION_SEND intent from
                                // buildShareText; a missing item or playlist shows a toast
                                // instead.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(index);
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RESUME:
                    playTrack(index);
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.getType().isLiveStream();
                            // Storing the item and showing the progress dialog starts the fetch,
                            // because onPrepareDialog reads trackInfoItem each time the dialog is
                            // shown.
                            trackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the row is the service's current track on
                        // this playlist; other rows do nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);

                            // Ask the audio service to pause.
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);

                            // Ask the audio service to stop.
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;

                        // For the current track the service position is reset and the cached byte
                        // count set to 0; for any other track only the cache entry is reset, which
                        // needs a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setBytes(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }

                        // Rows are redrawn only when something was actually reset.
                        if (changed) {
                            // Update the list view.
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(item.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Downloads are requested only for cacheable items that are not live
                        // streams; the AUTOPLAY extra, or the last argument in the direct call,
                        // chooses whether playback follows.
                        if ((item != null) && (item.isCacheable()) && !item.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if ((item != null) && (item.isCacheable()) && !item.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(item.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.getUri());
                        }
                    }
                    handled = true;
                    break;


                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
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
                final LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clear the flag that indicates the dialog is showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the flag that indicates the dialog is showing.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // fresh one; with no task running the cancel only dismisses it.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

        // Fill in the data for the dialog being shown.
        switch (id) {
            case DIALOG_ABOUT:
                break;

            case DIALOG_TRACK_INFO:
                // Set the track info for the current audio item.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set the title.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            titleView.setText(trackTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the track artist.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Set the track album.
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Set the track year.
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast metadata for the current track.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Set the long description for the current track.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved offset is restored only when a description is shown; the
                            // scroll is posted so it runs after the pending layout, when the
                            // scroll view has content to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Starts one of three fetches for the stored item: live streams get a MetadataTask
                // on the URI, assets an AssetInfoTask on a file descriptor, and other items a
                // RemoteTrackInfoTask. Each result removes the progress dialog, fills the track
                // fields, sets showingTrackInfo and shows the info dialog.
                if (trackInfoItem != null) {
                    // Save a handle to the captured item.
                    final AudioItem item = trackInfoItem;

                    if (item.getType().isLiveStream()) {
                        trackInfoItem = item;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadata(ShoutcastInfo shoutcastInfo) {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoItem = null;

                                // Save the metadata.
                                if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                                    trackTitle = item.getTitle();
                                    trackShoutcast = "";
                                }
                                else {
                                    // Get the newline character.
                                    String newline = System.getProperty("line.separator");

                                    // A song title goes below the station title after a blank
                                    // line, for example "Morning Radio", newline, newline, "Some
                                    // Song".
                                    if (shoutcastInfo.getSongTitle().length() > 0) {
                                        trackTitle = item.getTitle() + newline + newline + shoutcastInfo.getSongTitle();
                                    }
                                    else {
                                        trackTitle = item.getTitle();
                                    }

                                    // Create a string that lists the stream's status and statistics.
                                    String shoutcastMetadata = "";

                                    // A non-zero status counts as online; 0 counts as offline.
                                    if (shoutcastInfo.getStatus() != 0) {
                                        shoutcastMetadata = getString(R.string.metadata_status_online);
                                    }
                                    else {
                                        shoutcastMetadata = getString(R.string.metadata_status_offline);
                                    }

                                    // Add live metadata to the temporary shoutcast metadata string.
                                    shoutcastMetadata += newline +
                                            getString(R.string.metadata_current_listeners,
                                                    shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners()) +
                                            newline + getString(R.string.metadata_peak_listeners,
                                            shoutcastInfo.getPeakListeners()) +
                                            newline + getString(R.string.metadata_max_listeners,
                                            shoutcastInfo.getMaxListeners()) +
                                            newline + getString(R.string.metadata_bitrate,
                                            shoutcastInfo.getBitrate());

                                    trackShoutcast = shoutcastMetadata;
                                }

                                // Save the other track properties.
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
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.getUri()});
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoItem = null;
                                trackTitle = item.getTitle();
                                // Without a result the artist, album and year are empty strings,
                                // which hides those sections.
                                if (trackInfo != null) {
                                    trackArtist = trackInfo.getArtist();
                                    trackAlbum = trackInfo.getAlbum();
                                    trackYear = trackInfo.getYear();
                                }
                                else {
                                    // Save empty track metadata.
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
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Get the name of the asset, adding the folder pathname to the
                                // file name if the file is inside of an asset folder.
                                String fileName = item.getUri();
                                String assetFolder = playlist != null ? playlist.getFolder() : "Radio97398/radio_playlist_464585_378700_97398";
                                String filePath = (assetFolder != null) && !"".equals(assetFolder) ?
                                        assetFolder + "/" + fileName : fileName;

                                // Open the asset and read its metadata in the background.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // On failure the dialog still opens with title and description
                                // only; the swap is posted so removing and showing dialogs happens
                                // after onPrepareDialog returns.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoItem = null;
                                            trackInfoTask = null;

                                            // Save the metadata.
                                            trackTitle = item.getTitle();
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.getDescription();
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
                            remoteTask.execute(new String[]{item.getUri()});
                        }
                    }
                }
                else {
                    // Something went wrong.  We don't have an AudioItem so we can't get track info.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Radio97398.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows its own toast. Otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String status = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, status), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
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
            String status = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, status), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        // Get the display name of the ringtone type.
        String status;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                status = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                status = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                status = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return status;
    }

    /**
     * Uses the service's now-playing text and shareable URI while the service is active, otherwise
     * the playlist's current item through buildShareText. With nothing selected, or an empty
     * result, the text names the app instead.
     */
    private Intent createShareIntent() {
        // Create an empty string.
        String nowPlaying = "";

        // If the audio service is active use its now playing text.
        if ((audioService != null) && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            // The no_track placeholder is not shared as a title.
            if ((trackTitle != null) && (trackTitle.length() > 0) &&
                    (!trackTitle.equals(getString(R.string.no_track)))) {
                nowPlaying = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.hasShareableUri()) {
                if (nowPlaying.length() > 0) {
                    // The URI follows the text after one space, or stands alone when there is no
                    // title text.
                    nowPlaying += " ";
                }
                nowPlaying += item.getUri();
            }

        }
        else {
            // We're not playing music so use the selected item from the track list.
            if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {
                // The user hasn't yet selected a track.
                nowPlaying = "";
            }
            else {
                AudioItem item = playlist.getCurrentItem();
                nowPlaying = buildShareText(item);
            }
        }

        if (nowPlaying.length() == 0) {
            // Fall back to sharing the name of this app.
            nowPlaying = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
        return intent;
    }

    /**
     * Builds the share text from the title plus the tags that are present in parentheses, joined
     * by ", ". Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
     * shareable URI follows after a space, and an item without a title uses its URI alone.
     */
    private String buildShareText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            // Start with the track's title.
            nowPlaying = item.getTitle();

            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                // See what metadata tags we have for this file.
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Add the track's location if it's remote.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.getUri();
                }
            }
            else {
                String currentFile = item.getUri();
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    nowPlaying = item.getUri();
                }
                else {
                    nowPlaying = "";
                }
            }
        }

        // Every result, an empty one included, is wrapped in the listening_to format.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Start playback.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set the service's current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

                    // Send a "Start playing" intent to the audio service.
                    startService(intent);
                }
            }
            // Pause playback.
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            // Stop playback.
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            // Skip back to previous track.
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    // Not currently playing.  Move the index down one.
                    if (playlist != null) {
                        // With nothing of this list playing, only the highlighted row moves; no
                        // audio starts.
                        playlist.previous();

                        // Tell the list to refresh.
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Can't find any audio playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Skip ahead to next track.
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    // Not currently playing.  Move the index up one.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        // Tell the list to refresh.
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Can't find any audio playlist.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the box toggles
                // between the two modes.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycle the repeat mode.
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step; any other stored mode is left unchanged.
                switch (mode) {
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


    /**
     * When the refresh item exists the spinner replaces it now; otherwise the request is
     * remembered so onCreateOptionsMenu can apply it.
     */
    private void showProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner deferred before the menu existed is not shown
     * later.
     */
    private void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the display only when the service holds this playlist: the title only while
     * titleView is null, the time from the position with -1 shown as 0:00, the progress loop while
     * playing, and the buttons from isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && (timeView != null)) {
                        // Removing any queued copy first keeps exactly one update loop running at
                        // 1000 ms intervals.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                // Show play or pause according to the current play state.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given number of
     * milliseconds; the result comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start loading the playlist.
        Intent intent = new Intent("com.selrinex.Radio97398.PlaylistManager.action.LOAD", null,
                this, Radio97398_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97398_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.selrinex.Radio97398.PlaylistManager.action.SAVE", null,
                this, Radio97398_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97398_playlist.json");
        // The SAVE intent carries only the file name, so the list to write is handed to the
        // manager through its static current playlist before the request starts.
        Radio97398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Move the audio service over to a reloaded copy of its playlist, keeping the current track.
    private void handOverPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shared seed is reset before any shuffling the new list may do.
                Playlist.resetSeed();
                // When the service still holds the activity's old list, no index mapping is done
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is reused when it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first by item
                    // and then by URI. Example: index 4 matches and stays 4, but a moved item
                    // found at 7 gives 7.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of a shorter new list, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    // True when the cache has a file on disk for the given track.
    private boolean isCachedFileOnDisk(String uriString) {
        return (cacheService != null) && (uriString != null) && (uriString.length() > 0) &&
                new File(cacheService.getFilePath(uriString)).exists();
    }

    /**
     * Pause is shown and play hidden only when the service plays this playlist; in every other
     * case play is shown and pause hidden. Buttons are found lazily because the controls come from
     * an inflated stub.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        // Set the player buttons visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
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
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Show the message indicating which audio repeat mode or shuffle mode is in effect.
    private void showToast(String text) {
        // Empty text shows nothing; otherwise the one shared toast gets the new text and is shown.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the time view up on first use and does nothing when the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    private void setTitleText(String text) {
        // Remember the text so it can be saved with the instance state.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Walks the playlist in the background and reconciles each cache entry with playback,
     * returning a Boolean that says whether anything changed; onPostExecute redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97398 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean itemsChanged = false;

            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // The two cache settings are read once per pass under these local names and apply
                // to every item.
                boolean deleteUnplayed = CacheSettings.isCacheEnabled();
                boolean cancelDownloads = CacheSettings.isAutoDownload();

                if (owner.audioService != null) {
                    // Only the service's current track counts when the service has this playlist.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation from onStop is checked before each item, so the pass stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.getUri();
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (owner.cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uriString);
                                // A complete entry is marked unsaved unless deleteUnplayed is on
                                // and its file exists. Example: complete with deleteUnplayed off
                                // gives setSaved false; complete with deleteUnplayed on and the
                                // file on disk is left alone.
                                if (cacheItem.isComplete() && !(deleteUnplayed && owner.isCachedFileOnDisk(uriString))) {
                                    owner.cacheService.setSaved(uriString, false);
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.getState();
                                // A queued entry is handed to downloadItem when cancelDownloads is
                                // set, but only for a cacheable item that is not a live stream.
                                if (cancelDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        owner.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // Entries still marked playing or streaming that are not the
                                    // service's current track on this playlist are set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.cacheService.setState(uriString, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING or PLAYING from the service while
                            // it plays and PAUSED while paused; a stopped service leaves its state
                            // as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final AudioService audioService = owner.audioService;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setState(uriString, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    }
                                    else {
                                        owner.cacheService.setState(uriString, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                }
                                else if(audioService.isPaused()) {
                                    owner.cacheService.setState(uriString, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String uriString = item.getUri();

                            if (owner.cacheService.hasItem(uriString)
                                    && owner.cacheService.getItem(uriString).isComplete()
                                    && !(deleteUnplayed && owner.isCachedFileOnDisk(uriString))) {
                                owner.cacheService.setSaved(uriString, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                itemsChanged = false;
            }

            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean itemsChanged = (Boolean) result;
            // If some items changed mode, update the UI.
            if (!isCancelled() && itemsChanged) {
                BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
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
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; each value must
     * stay unique among dialog ids.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Group ids of the context menu entries; onContextItemSelected picks the action from the group
     * and the row from the item id, so each value must stay unique among the groups.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;

}
