/*
 * An Android list activity that shows one radio playlist, drives playback through a bound
 * AudioService, and keeps its play controls, title, seek bar and time display in step with that
 * service. The playlist is either built at once from resource arrays, or loaded and expanded by
 * Radio97407_PlaylistManager. The manager is started with intents and hands the result back
 * through a static current-playlist slot plus PLAYLIST_* broadcasts. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them. The playlist field,
 * audioService and the initialLoad flag are shared by the connection callback, the receivers and
 * populateList. Track info is fetched while dialog 3 shows progress, and dialog 2 then displays
 * the result.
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
import com.selrinex.MetadataTask.MetadataListener;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;
import com.selrinex.ThemeHelper.ThemeResolver;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio from various streams and
 * downloadable from URIs.
 */
public class Radio97407 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static resolver shared by every instance; onCreate passes it the "list" key to get the
     * action bar setup value.
     */
    private static ThemeResolver themeHelper = new ThemeResolver();
    /**
     * Background lookup behind the track info dialog: a MetadataTask, AssetInfoTask or
     * RemoteTrackInfoTask started in onPrepareDialog case 3. The result listeners and the progress
     * dialog's cancel handler null it, and onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every use checks it for
     * null first, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and unregistered then nulled in onStop, so null marks
     * "not registered" and prevents a double registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; the context-menu and sync paths check it and, where they can, fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Nulled when the cache service disconnects.
     */
    private CacheLoadTask cacheRefreshTask;
    /**
     * Cancelled with interruption and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Follows the same null-means-unregistered rule as audioReceiver, for the playlist manager's
     * broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Added to list row positions in onListItemClick and the context menu handlers to turn a row
     * into a playlist index; with 0, row 3 maps to track 3.
     */
    private int listOffset;
    /**
     * The activity's own playlist. Load and expand broadcasts replace it, and onServiceConnected
     * swaps in the service's instance when the two match, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved in instance state, and Stopped handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack null it, and updateNowPlaying only
     * sets the title while it is null, so nulling it forces one refresh of the title.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily; onStop nulls it, and the Stopped and POSITION_CHANGED handlers find it
     * again with findViewById.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; the blink timer toggles its visibility and timeUpdater is
     * posted on it.
     */
    private TextView timeView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * Toast instead of creating another.
     */
    private Toast toast = null;
    // UI-to-service bindings
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Receives the AudioService once the bind from onStart or playTrack completes, then reconciles
     * this activity's playlist with the one the service holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; getService returns the running
            // instance, cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).getService();
            serviceBound = true;
            // Now that the service is known, this refreshes the title, time and play/pause
            // buttons, and starts the time updater if the service is playing this list.
            updateNowPlaying();
            // Restarts the paused-time blink, which onStop stopped, when the service is paused on
            // this same playlist.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Reconciles playlists. A service with no or an empty playlist is given ours. If ours
            // matches the service's, we adopt the service's instance and point the adapter at it,
            // so row states reflect the service. Otherwise neither list changes.
            if (playlist != null && audioService != null) {
                Playlist svc_playlist = audioService.getPlaylist();
                if (svc_playlist == null || svc_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svc_playlist)) {
                    // From here on the activity and the service share one Playlist object, so
                    // index and state changes made by either are visible to both.
                    playlist = svc_playlist;
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svc_playlist);
                    }
                }
                // initialLoad is set only on a fresh onCreate. Whichever of this and populateList
                // first runs with a connected service applies the first-launch rule and clears the
                // flag, so it happens once.
                if (initialLoad) {
                    // Computed against the playlist the service held before the step above, which
                    // can differ from ours when the first branch replaced it.
                    boolean isSameList = playlist.isSamePlaylist(svc_playlist);
                    // Worked cases: a stopped service plays track 0; a service paused on another
                    // list plays track 0; a service paused on this list, or playing anything, is
                    // left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; serviceBinding keeps the value it had.
            serviceBound = false;
        }
    };
    /**
     * Stores the AudioCacheService from its binder and, once it is connected, requests the
     * "Radio97407_cache.dat" item from it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            cacheBound = true;
            // The argument is a fixed item name; what the service does with it is defined in
            // AudioCacheService.
            cacheService.requestItem("Radio97407_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the reference to the cache load task, since that task depends on the service
            // that just went away.
            cacheRefreshTask = null;
        }
    };
    /**
     * Each tick toggles the time view between visible and invisible, which makes the time blink
     * while paused. It is started on Paused, and stopped on Preparing, Stopped, Playing and in
     * onStop. Each stop is followed by making the view visible, so it cannot stay hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // Starting from false, the first tick hides the time and sets the flag to true,
                // the next shows it and sets it to false, and so on.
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
     * Phase of the blink; true means the next tick shows the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, and used to post dialog work so it runs
     * after the current showDialog call returns.
     */
    private final Handler handler = new Handler();
    /**
     * These track info strings are filled by the lookup listeners, saved and restored through
     * instance state, and read by onPrepareDialog case 2 to fill the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value saved in instance state marks a lookup in
     * progress; onCreate reads it as dialogRetained.
     */
    AudioItem trackInfoItem;
    /**
     * When false, onCreateOptionsMenu removes the share item rather than attaching a
     * ShareActionProvider.
     */
    private boolean shareProviderEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * This flag and the two below gate both the context menu entries and the matching group cases
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * The refresh action kept by onCreateOptionsMenu so show/hideRefreshProgress can swap its
     * action view; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu exists. onCreateOptionsMenu honours it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes from
     * the manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand,
     * rather than one built directly here.
     */
    private boolean playlistExpandable;
    private boolean initialLoad;
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configRetained;
    /**
     * List scroll state saved in onSaveInstanceState or restored in onRestoreInstanceState.
     * onResume applies it once, then clears it.
     */
    private Parcelable listState;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; saved across recreation, and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Refreshes the seek bar and time display from the service and reposts itself every 1000 ms
     * while the service reports playing. The first poll that finds playback stopped ends the loop.
     * A position of -1 shows 0:00, and SeekBar clamps the -1 progress to 0.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // The repost goes on the seek bar when one exists and on the time view
                    // otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles playlist load, expand and error broadcasts
     * from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the manager's broadcast action: a loaded or expanded list replaces the
         * activity's playlist, NOT_LOADED triggers an expansion from resources, and an expand
         * error stops the refresh spinner.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so the comparison is against
                // the old list. The service gets the new list only when it had none or was holding
                // the list being replaced.
                boolean updateServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat comes from the saved setting on every load; shuffle from getShuffleMode().
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot; the broadcast itself
                // carries no playlist.
                Playlist newPlaylist = Radio97407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // Runs before the list is shown, so the new playlist already carries the
                    // service's current index and playback state when the adapter draws it.
                    syncWithService(playlist);
                    // Update the list of tracks with the new items.
                    populateList(getListView());
                    // Writes the newly loaded list back through the manager's SAVE action.
                    savePlaylist();
                    if (updateServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    // Update other UI elements which depend
                    // on the playlist or service data.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was available, so the list is rebuilt from the resource
                // arrays through an EXPAND request.
                expandPlaylist();
            } else if ("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except that no save is sent here (expandPlaylist
                // already asked the manager to save after expanding) and the spinner is hidden
                // even when no playlist arrived.
                boolean updateServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithService(playlist);
                    // Update the list of tracks with the new items.
                    populateList(getListView());
                    if (updateServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                hideRefreshProgress();
            } else if ("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.selrinex.Radio97407.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; the field is not touched here.
                String statusText = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it stops the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Update the UI when the service broadcasts a message 
     * indicating the player state has changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Keeps the player UI in step with the service's STATE_CHANGED, POSITION_CHANGED,
            // NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
            String action = intent.getAction();
            // Ignore broadcasts unless the service plays this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selrinex.extra.STATE");
                intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                // Preparing and Stopped reset the time to 0:00, Playing restarts the time updater
                // via updateNowPlaying, and Paused starts the blink. Every state except Paused
                // stops the blink and leaves the time visible.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button while the track is still preparing,
                        // because the early return above guarantees the service is on this
                        // playlist.
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls the cached seek bar, so it is looked up again before
                            // use.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks a real track title on stop but keeps the no_track text; an
                        // example: "Song A" becomes "", while no_track stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Refreshes the title and time and starts the one-second timeUpdater loop.
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Row views show per-track play state, so every state change redraws the list.
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing extra reads as 0, which displays as the formatted start time.
                    int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped, a non-empty text is
                // replaced by "" unless the title already shows no_track, the same rule as the
                // Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A missing message leaves the current title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service results; neither needs handling here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97407 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio97407 owner = activity;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the layout and player controls, applies the theme, restores dialog and title
        // state, and then either asks the manager for the playlist or builds it directly from
        // resources.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls stub is swapped for radio_controls. An inflated id of NO_ID lets the
        // inflated root keep its own id from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                // This local shadows the statusText field; it is used only to recolour the title
                // view.
                TextView statusText = (TextView) inflated.findViewById(R.id.track_title);
                if (statusText != null) {
                    try {
                        // An IllegalArgumentException from the parser is ignored, and the view
                        // keeps its layout colour.
                        statusText.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        // Play, pause and stop are wired to onClick here; updatePlayButtons later toggles which of
        // play and pause is visible.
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
        // -1 marks an unresolved theme; the field starts at -1, so the first onCreate resolves it
        // from ThemeHelper.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long-pressing a row calls onCreateContextMenu.
        registerForContextMenu(listView);
        // Restore the state of the track info dialog.
        boolean dialogRetained = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A non-null item means a lookup was running when the activity was destroyed;
            // dialogRetained records that for the load age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            dialogRetained = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 when no offset was saved; onPrepareDialog scrolls the info dialog to
            // this value.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the saved title into the view; setTrackTitle also re-sets the
                // statusText field.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Read by onServiceConnected and populateList, whichever first runs with a connected
        // service, to apply the first-launch play rule.
        if (savedInstanceState == null) {
            initialLoad = true;
        } else {
            initialLoad = false;
        }
        // Skipped when the manager is already working; its broadcast will then deliver the
        // playlist.
        if (!Radio97407_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays; true means the manager must load or
            // expand the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97407_track_types, R.array.Radio97407_track_files);
            if (playlistExpandable) {
                // Initialize the UI.
                needRefreshAction = true;
                // Start loading the playlist.
                long maxAgeMillis = 0;
                // Worked values: with the info dialog showing or pending, maxAgeMillis is 0;
                // otherwise it is 24*60*60*1000 = 86,400,000 ms.
                if (showingTrackInfo || dialogRetained) {
                    maxAgeMillis = 0;
                } else {
                    // Refresh once every 24 hours.
                    maxAgeMillis = 24*60*60*1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Built directly from the five resource arrays with shuffle taken from
                // getShuffleMode() and repeat OFF, so the list can be shown without the manager.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setFolder("Radio97407/radio_playlist_464585_378700_97407")
                    .setResources(this, R.array.Radio97407_track_files,
                        R.array.Radio97407_track_titles, R.array.Radio97407_track_descriptions,
                        R.array.Radio97407_track_types)
                    .setLoadMode(LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                // Show the list immediately.
                populateList(listView);
            }
        } else {
            // On a fresh create the expandable flags are computed here; after recreation the
            // values restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97407_track_types, R.array.Radio97407_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Check whether we're in the middle of a reload. 
            if (Radio97407_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets startProgressWhenReady,
                // and onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stays -1 if no display is returned.
            rotation = display.getRotation();
        }
    }

    private static boolean firstLaunch = true;
    int themeId = -1;

    /**
     * Binds AudioService if not bound or binding, registers the three broadcast receivers, and
     * refreshes the player UI; onStop undoes the bind and the registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 is sent as the bind intent; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver to update the player UI when the service 
        // broadcasts a message indicating the player state has changed.
        if (audioReceiver == null) {
            // Actions listed here reach AudioServiceReceiver; actions it does not test for fall
            // through its if-chain with no effect.
            IntentFilter intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selrinex.Radio97407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selrinex.Radio97407.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Does nothing until the service is bound; when the bind completes, onServiceConnected
        // calls it again.
        updateNowPlaying();
    }

    /**
     * For manager-backed lists: an EXPANDED status triggers a fresh expansion, and a SAVED status
     * reloads with a maximum age of 1000*60*60*24 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Radio97407_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    /**
     * Applies the list scroll state restored in onRestoreInstanceState, which runs after onStart
     * and before onResume. Clearing it keeps a later resume from jumping back to it.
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
        // The helper runs before super.onBackPressed finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Persists the list scroll and current track each time the activity leaves the foreground, and
     * resets configRetained.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlaybackPosition();
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    /**
     * Saves the manager-backed playlist, unless the manager is already saving or expanding. It
     * then cancels the cache sync, unbinds the service, unregisters the receivers, stops the blink
     * and the time updater, and drops cached views for onStart and later lookups to recreate.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable) {
            // While the manager reports a save or an expansion in progress, no second SAVE is
            // queued.
            if (!Radio97407_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            serviceBinding = false;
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
        // onServiceConnected starts the blink again after the next onStart binds while paused,
        // and updateNowPlaying the updater.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            // Removes a pending timeUpdater posted on the time view; updateNowPlaying reposts it
            // after the next bind.
            timeView.removeCallbacks(timeUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a recreated menu starts without the spinner.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    /**
     * Cancels any running track info lookup, drops the service and item references, and clears the
     * album art drawables before the view is released.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService svc = audioService;

        // Cancel any track info request in progress.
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
        // Marks a configuration-change restart; onPause resets the flag to false.
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the track info dialog state with its scroll offset, the refresh flags
     * and the current title, for onCreate and onRestoreInstanceState to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save list view state.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // Save state of dialog box prompts.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live dialog view so that the recreated dialog can
                // scroll back to it.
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
        // Retrieve list view state.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. It places a fresh playlist
     * with the folder and modes in the manager's static slot, and sends EXPAND with the array ids,
     * the file name and a save-after flag. The result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand the playlist contents.
        Intent refreshIntent = new Intent("com.selrinex.Radio97407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97407_PlaylistManager.class);
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
            .setFolder("Radio97407/radio_playlist_464585_378700_97407")
            .setLoadMode(LoadMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        if (newPlaylist != null) {
            // The slot must be filled before the intent is sent, because the manager fills the
            // playlist held there rather than one carried by the intent.
            Radio97407_PlaylistManager.setCurrentPlaylist(newPlaylist);
            refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97407_track_files);
            refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97407_track_titles);
            refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97407_track_descriptions);
            refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97407_track_types);
            refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97407_playlist.json");
            refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(refreshIntent);
            // Stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
            // hideRefreshProgress.
            showRefreshProgress();
        } else {
            // When no playlist can be built, a toast is shown and the list is redrawn from the
            // existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }

    /**
     * Points the service's current track at the matching track
     * of the new playlist and hands the new playlist to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist svc_playlist = audioService.getPlaylist();
            if (svc_playlist != null) {
                // Called on every sync before the service's list is compared with the new one.
                Playlist.resetSeed();
                // When the service still holds a list equal to ours, only the playback state is
                // copied below.
                if (!svc_playlist.isEqualTo(playlist)) {
                    if (!svc_playlist.isSamePlaylist(newPlaylist)) {
                        // A service playing some other playlist keeps it; the early return skips
                        // the setPlaylist call at the end.
                        return;
                    }
                    // The service's own index is trusted while the item at that index is the one
                    // the service is playing. Example: index 4 holds the playing item, so the new
                    // list's current index becomes 4.
                    int index = svc_playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svc_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem svc_item = audioService.getCurrentItem();
                        if (svc_item != null) {
                            // Otherwise the playing item is searched for in the new list, first as
                            // an item and then by URI. Example: it now sits at 6, so 6 is used; if
                            // neither search finds it, the index stays -1.
                            index = newPlaylist.indexOf(svc_item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svc_item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so that rows in the new list show the right
                // play state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private boolean localFileExists(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise checks
        // that the file exists at the path the cache service maps the URI to.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist. It
     * restores the scroll offset saved by savePlaybackPosition, and applies the first-launch play
     * rule if the service is already connected.
     */
    private void populateList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97407);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore position in list before showing.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 and 0 put the list at its top when nothing has been saved.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Without a connected service this step waits; onServiceConnected applies the same
            // rule when the bind completes.
            if (initialLoad && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(serviceList);
                // Track 0 plays when the service is stopped, or when it is paused on a different
                // list.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service, and sends the
     * service's play action with the index in TRACK_INDEX. If the service is not yet bound, the
     * same intent is used to bind it, and the UI then refreshes in onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so the index must be valid for the list being shown.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes updateNowPlaying write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Negative offsets are ignored; with listOffset 0, row 2 plays track 2.
        int offset = listOffset + position;
        if (offset >= 0) {
            playTrack(offset);
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, saves it under
     * REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msgText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        // Save the selection.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        // Repeat and shuffle go to the shared com.selrinex.AudioActivity preferences,
        // not to getPreferences(), which holds the list scroll. commit() writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0) {
            showToast(msgText);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's list and the service's list, saves it under
     * PLAYLIST_MODE in the same preferences as repeat, and shows the message when one is given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msgText) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist svc_playlist = null;
        if (audioService != null) {
            svc_playlist = audioService.getPlaylist();
        }
        if (svc_playlist != null) {
            // When onServiceConnected has made the two lists one object, this sets the mode a
            // second time on the same list.
            svc_playlist.setShuffleMode(shuffleMode);
        }
        // Save the selection.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0) {
            showToast(msgText);
        }
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE name, then the playlist's mode, then the service's
     * mode, then SEQUENTIAL. A missing or unrecognised saved name moves to the next source; for
     * example, with nothing saved and no playlist or service, SEQUENTIAL is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            try {
                shuffleMode = ShuffleMode.valueOf(savedMode);
            } catch (IllegalArgumentException e) {
            }
        }
        if (shuffleMode == null) {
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

    /** The repeat mode that setRepeatMode saved, OFF when none is. */
    private RepeatMode getRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException; the repeat toggle in onClick catches it and treats it as OFF.
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Saves the list scroll as first visible row plus that row's top offset, with the playlist's
     * player state and current track, in this activity's own preferences file.
     */
    private void savePlaybackPosition() {
        // Save the playlist position.
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        View childView = getListView().getChildAt(0);
        if (childView == null) {
            listTop = 0;
        } else {
            // Example: with row 12 first and scrolled 30 pixels past the top, listIndex is 12 and
            // listTop is -30, which populateList passes back to setSelectionFromTop.
            listTop = childView.getTop();
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                prefsEditor.putInt("listTop", listTop);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Get the action's provider.
        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner request that arrived before the menu existed.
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
     * Handles the stop, refresh, share, shuffle, repeat and go-to-current menu items. Items not
     * consumed here go to ThemeHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Menu options for Audio activity.
            case R.id.stop:
                // The stop intent goes out only when the service is bound, but the item is
                // reported as handled either way.
                boolean shouldRestoreIcon = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return shouldRestoreIcon;
            case R.id.refresh:
                // The scroll position is saved first so that populateList restores it once the
                // expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                return true;
            case R.id.share:
                startActivity(createShareIntent());
                return true;
            // Playlist shuffle mode settings.
            case R.id.shuffle_mode_on:
                // The shuffle cases break instead of returning, so ThemeHelper and the superclass
                // also see these items.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Playlist repeat mode settings.
            case R.id.repeat_mode_off:
                // With no playlist the repeat choice is not saved and the item falls through to
                // ThemeHelper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    break;
                }
                return true;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    break;
                }
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    break;
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService svc = audioService;
                }
                // The no_current_track toast is shown whether or not a playlist exists.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }
        return (ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service's playlist is the same playlist as ours, by isSamePlaylist;
        // receivers, buttons and updateNowPlaying use this to ignore a service playing another
        // list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the context menu for the selected track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo adapterMenuInfo) {
        // Each entry's item id is the list row, and its group id selects the action in
        // onContextItemSelected. The header is the track title, and track info is offered only
        // when the row's item exists.
        super.onCreateContextMenu(menu, v, adapterMenuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) adapterMenuInfo;
        // Entries are added only when this maps to a valid playlist index.
        int trackIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                String trackTitle = item.getTitle();
                menu.setHeaderTitle(trackTitle);
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // Ringtone is offered only on devices that report a phone radio; notification and
                // alarm sounds need only their flags.
                if (isPhone()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean itemHandled = false;
        int position = menuItem.getItemId();
        if (position != -1) {
            itemHandled = true;
            int trackIndex = position + listOffset;
            switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The item is stored for onPrepareDialog, which starts the lookup when
                        // dialog 3 is shown.
                        item.getType().isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // For the service's current track on this list, this resets the play position and
            // clears the cached byte count. For any other track, only the byte count is cleared,
            // and that needs a bound cache service. Rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist svc_playlist = audioService.getPlaylist();
                    boolean changed;
                    if (playlist.isSamePlaylist(svc_playlist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setBytes(playlist.getUri(trackIndex), 0);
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
            // Sends stop only when the selected row is the current track of the list the service
            // is playing.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist svc_playlist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svc_playlist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Sends pause under the same current-track condition as stop.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist svc_playlist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svc_playlist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Both of these groups play the selected track.
            case 15:
                playTrack(trackIndex);
                break;
            case 14:
                playTrack(trackIndex);
                break;
            // Deletes the track's cache entry through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.getUri());
                        } else {
                            Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            // Downloads a cacheable track that is not a live stream, without autoplay; the intent
            // fallback carries AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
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
                break;
            // Same as the previous download case but with autoplay on, both in the direct call and
            // in the intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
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
                break;
            case 13:
                // Cancelling a download needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.getUri());
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares the track as text/plain built by getNowPlayingText, and falls back to
            // listening_to with the app name when that text is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String statusMessage = getNowPlayingText(item);
                            if (statusMessage.length() == 0) {
                                statusMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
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
            default:
                itemHandled = false;
                break;
            }
        }
        return (itemHandled || super.onContextItemSelected(menuItem));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return DialogFactory.create(this);
            case 2:
                // Track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field, because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int item) {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            case 3:
                // Progress dialog while getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task and discards the dialog with
                // removeDialog, so the next showDialog(3) builds a new one and runs
                // onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled the operation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // Fill in the dialog's fields from the track info.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }
                TextView dataText;
                View headingView;
                View lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text together when it
                // has a value, and hides all three when it is null or empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (dataText != null) {
                        dataText.setText(trackInfoArtist);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (dataText != null) {
                        dataText.setText(trackInfoAlbum);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (dataText != null) {
                        dataText.setText(trackInfoYear);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (dataText != null) {
                        dataText.setText(trackInfoShoutcast);
                        dataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                dataText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (dataText != null) {
                        dataText.setText(trackInfoDescription);
                        dataText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog lays out its text;
                            // scrolling before layout would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (dataText != null) {
                        dataText.setVisibility(View.GONE);
                    }
                }
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried for stream metadata; other tracks are read for
                    // artist, album and year, from the asset or from the remote URI.
                    if (item.getType().isLiveStream()) {
                        trackInfoItem = item;
                        final MetadataListener onTrackInfo = new MetadataListener() {
                            @Override
                            public final void onMetadata(final ShoutcastInfo trackMetadata) {
                                // The progress dialog is removed before the info is stored and
                                // dialog 2 is shown.
                                removeDialog(3);
                                trackInfoItem = null;
                                // A null result or the shared empty instance, compared by
                                // reference, gives the item title with an empty stream section.
                                if (trackMetadata == null || trackMetadata == ShoutcastInfo.empty()) {
                                    trackInfoTitle = item.getTitle();
                                    trackInfoShoutcast = "";
                                } else {
                                    String lineSeparator = System.getProperty("line.separator");
                                    // Example: for item "Station A" and song "Tune B", the title
                                    // becomes "Station A", two line separators, then "Tune B".
                                    if (trackMetadata.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.getTitle();
                                    }
                                    // A nonzero status reads as online. The listener counts, peak,
                                    // maximum and bitrate follow, each on its own line.
                                    trackInfoShoutcast = (trackMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners, trackMetadata.getCurrentListeners(), trackMetadata.getUniqueListeners())
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, trackMetadata.getPeakListeners()) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, trackMetadata.getMaxListeners()) + lineSeparator
                                        + getString(R.string.metadata_bitrate, trackMetadata.getBitrate());
                                }
                                // Stream metadata has no artist, album or year, so those sections
                                // are hidden.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };
                        MetadataTask task = new MetadataTask(onTrackInfo);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener onTrackInfo = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                removeDialog(3);
                                trackInfoItem = null;
                                trackInfoTitle = item.getTitle();
                                // A null result hides artist, album and year, but still shows the
                                // title and description.
                                if (trackInfo == null) {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                } else {
                                    trackInfoArtist = trackInfo.getArtist();
                                    trackInfoAlbum = trackInfo.getAlbum();
                                    trackInfoYear = trackInfo.getYear();
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onTrackInfo);
                            trackInfoTask = task;
                            try {
                                String fileName = item.getUri();
                                // Asset paths are relative to the playlist folder. Example: URI
                                // "a.mp3" in folder F opens "F/a.mp3", while a null or empty
                                // folder opens "a.mp3".
                                String folder = playlist != null ? playlist.getFolder() : "Radio97407/radio_playlist_464585_378700_97407";
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, and the catch below handles that case.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // The fallback is posted, so it runs after this showDialog
                                    // call returns. It then shows dialog 2 with only the title and
                                    // description.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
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
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote media file.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(onTrackInfo);
                            trackInfoTask = task;
                            // Start the operation on a background thread.
                            task.execute(new String[]{item.getUri()});
                        }
                    }
                } else if (handler != null) {
                    // With no item to look up, the progress dialog is removed on the next handler
                    // turn and a toast reports the failure.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio97407.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhone() {
        // Counts the device as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * Set a track as ringtone, notification or alarm sound.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Needs mounted external storage; otherwise a toast names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused. A ringtone needs a phone, while notification and
                    // alarm sounds work on any device.
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its result comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display strings and throws
        // IllegalArgumentException for any other value.
        String ringtoneTypeName = "";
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

    private Intent createShareIntent() {
        Intent shareIntent;
        String text = "";
        // While the service is active, the text is listening_to with its now-playing name, except
        // when that name is empty or no_track, followed by a space and the URI when the item has a
        // shareable one.
        if (audioService != null && audioService.isActive()) {
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, name);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            text = getNowPlayingText(item);
        }
        // When nothing else produced text, it falls back to listening_to with the app name.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" with the empty parts left out, adds the shareable
        // URI, and formats the whole with listening_to. Examples: artist A and year Y give "T (A,
        // Y)"; album B alone gives "T (B)". With no title the URI is used alone, and a null item
        // formats an empty string.
        String text = "";
        if (item != null) {
            String name = item.getTitle();
            String artist;
            String album;
            String year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if (name != null && name.length() > 0) {
                artist = item.getArtist();
                album = item.getAlbum();
                year = item.getYear();
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                text = name;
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
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                intent = new Intent(audioService.getPlayAction(), null, Radio97407.this, audioService.getClass());
                intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Radio97407.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Radio97407.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on another list, only the local index moves and the rows are
            // redrawn; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, Radio97407.this, audioService.getClass());
                startService(intent);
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
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, Radio97407.this, audioService.getClass());
                startService(intent);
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
            ShuffleMode nextShuffleMode = ShuffleMode.SEQUENTIAL;
            String messageId = null;
            // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, and shows a toast
            // for the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                nextShuffleMode = ShuffleMode.SHUFFLE;
                messageId = getString(R.string.audio_shuffle_is_on);
            } else {
                nextShuffleMode = ShuffleMode.SEQUENTIAL;
                messageId = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(nextShuffleMode, messageId);
        } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = RepeatMode.OFF;
            try {
                repeatMode = getRepeatMode();
            } catch (IllegalArgumentException e) {
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unreadable stored value
            // counts as OFF, so the next press gives ONE_TRACK.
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

    private void showRefreshProgress() {
        // With the menu item present, its action view becomes an indeterminate spinner; before the
        // menu exists, the request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears both the spinner and any pending request.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Does nothing unless the service plays this playlist. The title is written only when the
        // cached title view is null. While playing, any pending timeUpdater is removed before one
        // is posted, so at most one is queued on the time view.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playbackPosition = audioService.getPosition();
                if (playbackPosition != -1) {
                    setTimeText(TimeFormatter.format(playbackPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(timeUpdater);
                    timeView.postDelayed(timeUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing the maximum age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent refreshIntent = new Intent("com.selrinex.Radio97407.PlaylistManager.action.LOAD", null, this, Radio97407_PlaylistManager.class);
        refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97407_playlist.json");
        refreshIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(refreshIntent);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.selrinex.Radio97407.PlaylistManager.action.SAVE", null, this, Radio97407_PlaylistManager.class);
        i.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97407_playlist.json");
        // The intent carries only the file name, so the playlist to save is placed in the
        // manager's static slot before the request goes out.
        Radio97407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is visible and play hidden only when playing and the service is on this list;
        // otherwise play shows and pause is hidden.
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void setTimeText(String timeText) {
        // Looked up lazily, because onStop and the controls inflation can leave the field unset;
        // nothing is written if the view is absent.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is kept even when no view exists, so that it is saved in instance state and
        // restored in onCreate.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Vertical scroll offset of the info dialog. It is restored after recreation, set to 0
     * whenever fresh info arrives, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Brings the cache states of the playlist's tracks in line
     * with the local files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * All playlist, cache and service state is read through this reference to the activity.
         */
        Radio97407 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, each track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: a complete entry with caching enabled and its file
                                // present is left alone; with caching off, or the file gone, it is
                                // marked unsaved.
                                if (cacheItem.isComplete() && !(storageAvailable && activity.localFileExists(uri))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.getUri();
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).isComplete()
                                    && !(storageAvailable && activity.localFileExists(uri))) {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
}
