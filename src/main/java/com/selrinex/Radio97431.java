/*
 * Shows a radio playlist as a list, plays its tracks through a bound AudioService and keeps the
 * title, time label, seek bar, buttons and rows in step with that service. onStart binds the audio
 * service and registers three broadcast receivers, and onStop saves state, unbinds and unregisters
 * them, so the binding and those receivers live only between start and stop. The playlist comes
 * either straight from resource arrays or, when it is expandable, from Radio97431_PlaylistManager,
 * which loads, saves or expands it in a service and answers by broadcast; loadPlaylistFromManager
 * then adopts the result and lines the service's playlist up with it. Playback commands go to the
 * service as intents built from its action names, and state, position and title broadcasts come
 * back to update the controls. The options and context menus add shuffle and repeat settings,
 * sharing, track info dialogs, cache actions and setting a track as a ringtone, notification or
 * alarm sound.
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

/**
 * As the View.OnClickListener, onClick dispatches by view id; onCreate registers it on the play,
 * pause and stop buttons.
 */
public class Radio97431 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 means no theme chosen yet; onCreate fills it from ThemeHelper, and onStart and the share
     * text reuse it.
     */
    int themeId = -1;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showStatus, so a new status replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast statusToast = null;
    /**
     * True between onServiceConnected and onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is requested, so onStart does not bind a second time before the
     * connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private static boolean enabled = true;
    /**
     * Records a request to show refresh progress made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    static private ThemeHelper.ThemeResolver listHelper = new ThemeHelper.ThemeResolver();
    /**
     * These capability flags start false here and gate both the context menu entries and the
     * handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;
    /**
     * Track info dialog state: true while dialog 2 is showing; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info description, saved on rotation and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 is up, and saved so
     * the fetch restarts after rotation.
     */
    AudioItem trackInfoItem;
    private MenuItem refreshMenuItem;
    /**
     * The running metadata or track info task; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text fields shown by dialog 2; empty or null fields hide their heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated track info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its child views.
     */
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that Radio97431_PlaylistManager must
     * expand; decides between manager-driven loading and building the playlist directly.
     */
    private boolean playlistIsExpandable;
    /**
     * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
     * in onResume, then cleared.
     */
    private Parcelable listState;
    /**
     * Set in onRetainNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True only for a launch without saved state; cleared once playback has been started or
     * declined, so track 0 starts at most once.
     */
    private boolean initialLoad;
    /**
     * Added to each list position to get a playlist index, in clicks and in both context menu
     * callbacks.
     */
    private int playlistOffset;
    /**
     * The activity's playlist; after binding it may be replaced by the service's own instance when
     * the two match, so both then share position and state.
     */
    private Playlist playlist;
    private CacheUpdateTask cacheUpdateTask;
    private CacheLoadTask playlistLoader;
    /**
     * The view fields are looked up lazily by the helpers that use them; onStop nulls seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, and saved
     * and restored across rotation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * On connect, takes the service, updates the controls, then either hands the activity's
     * playlist to the service or adopts the service's playlist when it is the same one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so the bound service must hand out that binder
            // type.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            Radio97431.this.updatePlaybackUi();
            if (audioService != null)
            {
                // A service paused on this playlist makes the time label blink, as the Paused
                // broadcast would.
                if (isServicePlaylistLoaded() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // This local is the service's playlist; Radio97431.this.playlist is the activity's
                // own.
                Playlist playlist = audioService.getPlaylist();

                // With no playlist in the service, the activity's playlist is handed over with
                // autoplay off, so binding alone starts no playback.
                if (playlist == null || playlist.size() == 0) {
                    boolean resume = false;
                    audioService.setPlaylist(Radio97431.this.playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(resume);
                }
                else
                {
                    // When the service already holds a matching playlist, its instance replaces
                    // the activity's so the list rows show the service's current track and state;
                    // a different playlist in the service is left untouched.
                    if (Radio97431.this.playlist.matches(playlist))
                    {
                        Radio97431.this.playlist = playlist;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false); // do not resume playback automatically
                        //noinspection unchecked
                        PlaylistAdapter listAdapter = (PlaylistAdapter)Radio97431.this.getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playlist);
                        }
                    }
                }

                // initialLoad is true only when onCreate had no saved state. Playback therefore
                // starts at track 0 at most once per fresh launch and not after a rotation, under
                // the same rule as in refreshList(). Clearing it here stops refreshList() from
                // starting playback a second time.
                if (initialLoad) {
                    boolean isRunning = Radio97431.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // Track 0 starts when the service is stopped, or when it is paused on some
                    // other playlist; a service paused on this same playlist is left alone so the
                    // user can resume it.
                    if (audioService.isStopped() || (audioService.isPaused() && !isRunning)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference, so later code can
        // still reach the old service object.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same ServiceBinder cast as for the audio service applies here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;

            // Asks the cache service for the named entry as soon as it is connected.
            cacheService.requestItem("Radio97431_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping playlistLoader here means a new loader has to be made after the cache
            // service returns.
            playlistLoader = null;
        }
    };

    /**
     * Turns audio service broadcasts into UI updates; every broadcast is ignored unless the
     * service is playing from this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio97431.this.isServicePlaylistLoaded()) return;

            if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
                intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
                // unknown name throws instead of falling to default.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared, so the title comes from the service and the
                    // bar and time restart at zero.
                    case Preparing:
                        if (Radio97431.this.audioService != null) {
                            Radio97431.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio97431.this.updatePlayPauseButtons(true);
                        Radio97431.this.stopBlinking();
                        if (Radio97431.this.seekBar != null)
                            Radio97431.this.seekBar.setProgress(0);
                        Radio97431.this.setTimeText("0:00");
                        break;

                    case Playing:
                        Radio97431.this.updatePlaybackUi();
                        Radio97431.this.updatePlayPauseButtons(true);
                        Radio97431.this.stopBlinking();
                        break;

                    // Paused shows the play button and makes the time label blink until a
                    // Preparing, Playing or Stopped broadcast stops it.
                    case Paused:
                        Radio97431.this.updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        Radio97431.this.resetProgress();
                        Radio97431.this.updatePlayPauseButtons(false);
                        Radio97431.this.stopBlinking();
                        // When the title already shows the no-track text it is kept; any other
                        // title is cleared on stop.
                        if (Radio97431.this.statusText != null) {
                            if (!Radio97431.this.statusText.equals(getString(R.string.no_track)))
                                Radio97431.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                //noinspection unchecked
                BaseAdapter listAdapter = (BaseAdapter)Radio97431.this.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            }
            else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop, so it is looked up again here. The time text is
                // updated either way.
                if (Radio97431.this.seekBar == null) {
                    Radio97431.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (Radio97431.this.seekBar != null) {
                    // The same position value drives the seek bar progress and the formatted time
                    // label.
                    int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    Radio97431.this.seekBar.setProgress(seekPosition);
                    Radio97431.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    Radio97431.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, an incoming title is blanked unless the title
                // shows the no-track text, so a stopped player does not show a stale track name.
                if ((text != null) && (text.length() != 0)) {
                    if ((Radio97431.this.audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio97431.this.statusText != null) && !Radio97431.this.statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                {
                    // Empty now playing text means there is nothing to play
                    text = getString(R.string.no_track);
                }
                Radio97431.this.setTrackTitle(text);
            }
            else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97431 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio97431 activity = radio;
        }
    }

    /**
     * AsyncTask that checks the cache state of each playlist item against the cache service.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and adapter through it.
         */
        Radio97431 radio;

        protected final void onCancelled() {
        }

        /**
         * Runs on a worker thread and returns true when any cache entry's saved flag or state was
         * changed, so onPostExecute knows whether to redraw.
         */
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // Both settings are read once per run and used for every item.
                boolean checkCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                CacheItem item;

                if (radio.audioService != null) {
                    // When the service is not on this playlist, currentItem is AudioItem.empty(),
                    // so no row counts as current and any PLAYING or STREAMING marker is reset
                    // below.
                    boolean playlistLoaded = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistLoaded ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    // The cancel check in the loop condition lets onStop's cancel(true) end the
                    // scan between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            boolean current = audioItem.isSameAs(currentItem);

                            if (radio.cacheService.hasItem(uri)) {
                                item = radio.cacheService.getItem(uri);

                                // Verify that cached files still exist
                                if (item.isComplete()) {
                                    // fileExists needs cache checking enabled, a non-empty URI and
                                    // the file on disk; with checking disabled it is false, so
                                    // every complete item is marked not saved.
                                    boolean fileExists = checkCache && radio.cacheService != null && uri != null && !"".equals(uri) && new File(radio.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        radio.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = item.getState();
                                // With auto download on, a queued item is downloaded only if it is
                                // cacheable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                        radio.cacheService.downloadItem(audioItem.getUri(), false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on an item that is no
                                    // longer the service's current one is reset to STOPPED.
                                    if (!playlistLoaded || !current) {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other service state its cache
                            // state is left as it is.
                            if (playlistLoaded && current) {
                                // Mark the current item with its playback state
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file existence check runs; playback
                    // markers are left untouched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            if (radio.cacheService.hasItem(uri)) {
                                item = radio.cacheService.getItem(uri);

                                // Verify that cached files still exist
                                if (item.isComplete()) {
                                    boolean fileExists = checkCache && radio.cacheService != null && uri != null && !"".equals(uri) && new File(radio.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        radio.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the list is redrawn only when something changed and the task was
         * not cancelled.
         */
        protected final void onPostExecute(Boolean updated) {
            boolean itemsChanged = updated;

            if (itemsChanged && !isCancelled()) {
                //noinspection unchecked
                BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; stopBlinking and onStop force
     * it back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer((new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    }));

    private boolean titleBlinkOn = false;
    /**
     * Refreshes the seek bar and time label from the service, then posts itself again after 1000
     * ms while the service is playing, so the chain ends on its own once playback stops.
     */
    private Runnable progressUpdater = (new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position, so the label falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService != null && audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the label is updated, and the next tick is posted on
                    // the time label instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService != null && audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    });

    /**
     * Created with the activity on the UI thread, so posted runnables run there too.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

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
     * Handles the manager's answers: a loaded or expanded playlist is adopted and shown, a failed
     * load triggers an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before loadPlaylistFromManager replaces this.playlist, so it tests
                // whether the service was empty or on the old playlist; only then is the service
                // handed the new one.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio97431.this.playlist));
                // On success the list is rebuilt and the new playlist is written back to file
                // through the manager.
                if (loadPlaylistFromManager()) {
                    Radio97431.this.refreshList(getListView());
                    Radio97431.this.savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(Radio97431.this.playlist);
                        audioService.syncPlaylist();
                    }
                    Radio97431.this.updatePlaybackUi();
                    if (audioService != null)
                    {
                        // Same paused-blink rule as in onServiceConnected.
                        if (Radio97431.this.isServicePlaylistLoaded() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if the playlist wasn't loaded, the file may be missing or corrupt.
                // Load the playlist from embedded assets and then make and save a new copy.
                Radio97431.this.expandPlaylist();
            }
            else if ("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: decided against the playlist in place before
                // the expanded one is adopted.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio97431.this.playlist));
                if (loadPlaylistFromManager()) {
                    Radio97431.this.refreshList(getListView());
                    if (restartPlayback) {
                        audioService.setPlaylist(Radio97431.this.playlist);
                        audioService.syncPlaylist();
                    }
                }
                // The spinner is hidden whether or not the expanded playlist could be taken from
                // the manager.
                Radio97431.this.hideRefreshProgress();
            }
            else if ("com.selrinex.Radio97431.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING has a handler; other error statuses leave the UI as it
                    // is, and an unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio97431.this.hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets up views and the action bar, restores dialog and menu state from the bundle, then
     * either starts a playlist load or reflects one the manager already has in progress.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate the playback controls into the view stub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is inflated with the radio controls layout; NO_ID as inflated id keeps the
            // ids the layout itself gives its root.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // Parsing failure falls into the catch and the title keeps its theme
                        // colour.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException ignored) {
                        // Do nothing - keep theme color
                    }
                }
            }
        }

        // These lookups run after the stub is inflated, since views it adds can only be found from
        // then on.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        if (themeId == -1) {
            // Set initial theme
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, listHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // A long press on a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Restore activity from bundled data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when either the info dialog or its progress dialog was up, which makes the load
            // below use a maximum age of 0 instead of a day.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state may start playback automatically.
        initialLoad = savedInstanceState == null;

        if (!Radio97431_PlaylistManager.isLoading(this)) {
            // First load from file
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97431_track_types, R.array.Radio97431_track_files);
            if (playlistIsExpandable) {
                // Show progress to reflect that the playlist is updating in the background
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L); // once per day, unless we're showing track info
            }
            else {
                // At this point playlist and audioService are still null, so getPlaylistMode
                // yields SEQUENTIAL; repeat is set to OFF regardless of the saved REPEAT_MODE.
                playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio97431/radio_playlist_464585_378700_97431").setResources(this,R.array.Radio97431_track_files, R.array.Radio97431_track_titles, R.array.Radio97431_track_descriptions, R.array.Radio97431_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
                // refreshList installs the adapter; the autostart there waits for the service,
                // which is not bound yet in onCreate.
                refreshList(listView);
            }
        }
        else {
            // Update UI to reflect that load/save/expand is in progress
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these; after rotation they came from the bundle.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97431_track_types, R.array.Radio97431_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // The spinner only reflects an expansion; a load or save in progress shows nothing.
            if (Radio97431_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Let the hardware volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, ((LinearLayout) findViewById(R.id.contentLayout)));
        ActivityHelper.init(this);

        // Remember the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation gives a Surface rotation constant for the current orientation.
            displayRotation = display.getRotation();
        }


    }

    /**
     * Binds the audio service if needed, registers the three receivers and refreshes the controls;
     * each step checks its field so a repeated start does not bind or register twice.
     */
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayMode(this);

        // serviceBinding blocks a second bind while the first connection is still pending.
        if (!serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            // The same filter shape is used for all three receivers: a set of action strings plus
            // the default category.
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
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this does nothing; onServiceConnected calls it again
        // once it is.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are reconsidered on restart: an expanded playlist is expanded
     * again, a saved one is reloaded if older than a day, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio97431_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Refresh once per day
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onResume() {
        super.onResume();

        // Applied once and then nulled, so later resumes keep the user's current scroll position.
        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and playlist state on every pause; refreshList reads the
     * scroll values back.
     */
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    /**
     * Tears down everything onStart set up, cancels the cache scan, stops the blink and progress
     * chains, and drops cached view references.
     */
    protected void onStop() {
        super.onStop();

        // A save is only queued when the manager is neither saving nor expanding.
        if (playlistIsExpandable && !Radio97431_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist state
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both start again after the next start: the blinker from onServiceConnected while still
        // paused, progressUpdater from updatePlaybackUi() while playing.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Nulling trackTitleView makes the next updatePlaybackUi fetch the title from the service
        // again, because it only sets the title when this view is null.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner is not replayed by the next menu
        // creation.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    /**
     * Cancels any running track info fetch and drops the service reference; the album art
     * drawables are cleared before the view reference is released.
     */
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field too, so onResume can apply it if this instance
        // resumes.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows; onCreate otherwise reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Read back here and applied in onResume, which runs after this callback.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Hands the manager an empty playlist built with the current shuffle mode and the resource
     * array ids; the manager expands it, saves it to the JSON file and answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97431_PlaylistManager.class);

        // Create the default playlist state.
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this).setFolder("Radio97431/radio_playlist_464585_378700_97431").setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
        if (newPlaylist != null) {
            // The playlist is passed through the manager's static slot, so it must be set before
            // startService.
            Radio97431_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97431_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97431_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97431_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97431_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97431_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Expansion failed, so just rebuild the list.
            refreshList(getListView());
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the scroll
     * position from preferences and may start track 0 on a fresh launch.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97431));
            }
            else {
                //noinspection unchecked
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Defaults of 0 and 0 put the list at its top when nothing was saved;
                // savePlaybackPosition writes these values.
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Same autostart rule as in onServiceConnected; whichever of the two first sees both a
            // playlist and a bound service makes the decision and clears initialLoad.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isRunning)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Starts the track at index through the service: the playlist's position is set, the playlist
     * is handed to the service without autoplay, and a play intent carries the index.
     */
    private void playTrack(int index) {
        // Set the playlist's current position
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The list adapter must already exist, and the index is used as an adapter position as
        // well as a playlist index.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false); // Do not resume
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updatePlaybackUi to reload the title from the service for the new track.
            trackTitleView = null;
            // serviceBound can be false here after a disconnect, because audioService keeps its
            // reference; then the play intent is also used to bind again and the connection
            // callback updates the UI.
            if (!serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
        // With playlistOffset 0, tapping the fourth row (position 3) plays playlist index 3.
        int index = playlistOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist and stores it under
     * REPEAT_MODE, where getRepeatMode and loadPlaylistFromManager read it back; the toast shows
     * only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Remember setting
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatus(statusMessage);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, which may be
     * the same object, and stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.setShuffleMode(mode);
        }

        // Remember setting
        SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatus(statusMessage);
        }
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
        // valueOf needs the stored text to name a RepeatMode constant, which holds for values
        // written by setRepeatMode.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and its top offset in pixels; if row 5 is first and scrolled up
     * by 20 px, listIndex is 5 and listTop -20, which setSelectionFromTop restores in refreshList.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int listTop = topView == null ? 0 : topView.getTop();
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    // The playlist's player state and current index are stored alongside the
                    // scroll values.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the radio menu and then the default menu, removes share and refresh items that are
     * not wanted, and keeps the refresh item so the progress helpers can change its action view.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();
                if (shareAction != null) {
                    shareAction.setShareHistoryFileName("share_history.xml");
                    Intent share = createShareIntent();
                    shareAction.setShareIntent(share);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the item does.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here are offered to ThemeHelper and then to the superclass; the shuffle
     * cases leave handled false, so they are offered on as well.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it once
                // the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (ThemeHelper.handleOptionsItem(this, item))
            {
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlaylistLoaded() {
        // True only when a service is bound and its playlist is the activity's playlist; most
        // service-driven UI updates depend on this.
        return audioService != null && playlist  != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action and its item id holds the list position, which
     * onContextItemSelected turns back into a playlist index.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int index = playlistOffset + info.position;
        // Nothing is added for a row whose index is outside the playlist.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info); // 6 = show track info
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; isPhoneCapable treats a missing
            // telephony manager as capable.
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); // 1 = ringtone
            }

            if (canSetNotificationSound) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); // 2 = notification sound
            }

            if (canSetAlarmSound) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound); // 3 = alarm sound
            }

            if (canShare) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share); // 4 = share
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id; every listed group counts
     * as handled even when its action could not run.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int index = playlistOffset + menuItemIndex;

            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (canSetRingtone) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case 2: // notification sound
                    if (canSetNotificationSound) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case 3: // alarm sound
                    if (canSetAlarmSound) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case 4: // share
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String statusMessage = describeTrack(track);
                                if (statusMessage.length() == 0) {
                                    statusMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, statusMessage);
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

                case 6: // show track info
                    if (playlist != null)  {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            trackInfoItem = audioItem;
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for dialog 3 starts the fetch from it.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11: // play and cache track
                    if (playlist != null)  {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent starts the cache service with the URI and
                            // AUTOPLAY set to true.
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // cache track
                    if (playlist != null)  {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            // Same as case 11 except that autoplay is off in both paths.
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
                    handled = true;
                    break;

                case 13: // cancel download
                    if (playlist != null && cacheService != null)  {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;

                case 14: // play track
                    playTrack(index);
                    handled = true;
                    break;

                case 15: // play track
                    playTrack(index);
                    handled = true;
                    break;

                case 16: // pause the current track
                    // Pause and stop only act when the row is the current track of the service's
                    // playlist and that playlist is the activity's.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio97431.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;

                case 17: // stop the current track
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97431.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;

                case 18: // restart track
                    // Restarting the current track resets the service position and the cached byte
                    // count; for any other row only the byte count is reset, and only when the
                    // cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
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

                        if (changed) {
                            //noinspection unchecked
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // delete from cache
                    if (playlist != null)  {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes directly through the bound cache service, or else sends a
                            // DELETE intent to it.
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
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Creates the managed dialogs: 0 from DialogFactory, 2 the track info dialog, 3 the progress
     * dialog shown while info is fetched; onPrepareDialog fills them in each time they are shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a rotation from
                                // reopening the closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the fetch and clears trackInfoItem so it is not
                        // restarted, and removeDialog makes the next show create a fresh dialog;
                        // with no task running nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio97431.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the saved track info fields; dialog 3 starts the fetch that later
     * replaces itself with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Track Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView;
                    View lineView;
                    TextView infoTextView;

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view can take the saved offset.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {
                            infoTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Track Info Progress
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Start async task to get track info
                    if (item.getType().isLiveStream()) {
                        trackInfoItem = item;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            public void onMetadata(ShoutcastInfo info) {
                                removeDialog(3);
                                trackInfoItem = null;
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    String s = System.getProperty("line.separator");
                                    if (info.getSongTitle().length() > 0) {
                                        // The title gets the song on its own paragraph: a title
                                        // "Station" and song "Song" give "Station", two line
                                        // separators, then "Song".
                                        trackInfoTitle = item.getTitle() + s + s + info.getSongTitle();
                                    }
                                    else {
                                        trackInfoTitle = item.getTitle();
                                    }
                                    // The block starts with online when getStatus is not 0 and
                                    // offline when it is 0, followed by listener counts, peak,
                                    // maximum and bitrate on their own lines.
                                    trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + s +
                                            getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + s +
                                            getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + s +
                                            getString(R.string.metadata_max_listeners, info.getMaxListeners()) + s +
                                            getString(R.string.metadata_bitrate, info.getBitrate());
                                }
                                else
                                {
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
                                showDialog(2);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.getUri()});
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                trackInfoItem = null;
                                trackInfoTitle = item.getTitle();
                                if (info != null) {
                                    trackInfoArtist = info.getArtist();
                                    trackInfoAlbum = info.getAlbum();
                                    trackInfoYear = info.getYear();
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
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String inputFile = item.getUri();
                                String inputFolder = playlist != null ? playlist.getFolder() : "Radio97431/radio_playlist_464585_378700_97431";
                                // A folder "A" and URI "b.mp3" give "A/b.mp3"; a null or empty
                                // folder leaves the URI alone.
                                String fullPath = inputFolder != null && !"".equals(inputFolder) ? inputFolder + "/" + inputFile : inputFile;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    // Posted so that removing dialog 3 and showing dialog 2 run
                                    // after the current onPrepareDialog for dialog 3 has returned.
                                    handler.post(new Runnable() {
                                        public void run() {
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
                        }
                        else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{item.getUri()});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio97431.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as phone capable; only PHONE_TYPE_NONE gives false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs external storage mounted and a valid, non-live-stream track; a ringtone also needs a
     * phone radio, and the work itself is done by SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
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
     * Create a share intent describing the current track or channel
     */
    private Intent createShareIntent() {
        // Prefers the service's now playing text plus a shareable URI while the service is active,
        // otherwise describes the playlist's current item, and falls back to the app name.
        String statusMessage = "";
        if (audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                statusMessage = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
                if (statusMessage.length() > 0)
                    statusMessage += " ";
                statusMessage += currentItem.getUri();
            }
        }
        else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                statusMessage = describeTrack(playlist.getCurrentItem());
            }
        }

        if (statusMessage.length() == 0) {
            statusMessage = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, statusMessage);
        return intent;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, plus a shareable URI:
     * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        // Create basic message
        String statusMessage = "";

        // Add title
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    statusMessage = title + " (";
                    if (hasArtist) {
                        statusMessage += artist;
                        if (hasAlbum) {
                            statusMessage += ", " + album;
                        }
                        if (hasYear) {
                            statusMessage += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        statusMessage += album;
                        if (hasYear) {
                            statusMessage += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        statusMessage += year;
                    }
                    statusMessage += ")";
                }
                else {
                    statusMessage = title;
                }

                if (item.hasShareableUri()) {
                    if (statusMessage.length() > 0)
                        statusMessage += " ";
                    statusMessage += item.getUri();
                }
            }
            else {
                // Without a title the URI alone is used.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    statusMessage = item.getUri();
                }
            }
        }

        // The result is always passed through the listening_to format, whatever was built above.
        return getString(R.string.listening_to, statusMessage);
    }

    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
                // Previous and next go through the service only while it plays this playlist;
                // otherwise the activity's playlist moves by itself and the rows are redrawn.
                if (isServicePlaylistLoaded()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    //noinspection unchecked
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaylistLoaded()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    //noinspection unchecked
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // The toggle reads the current mode through getPlaylistMode, so the activity's
                // playlist decides when one exists.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles from the stored mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise records the request so
     * onCreateOptionsMenu can show it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the title, time label, progress chain and buttons with the service, but only while it
     * plays this activity's playlist.
     */
    private void updatePlaybackUi() {
        boolean matches = audioService != null && isServicePlaylistLoaded();
        if (audioService != null && matches) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    // The title is reloaded only when the view reference was dropped, by onStop or
                    // playTrack.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Without the removeCallbacks, each call would start another progressUpdater chain
                // alongside the existing one.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Replaces any earlier chain, so only one runs
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    //--------------------------------------------------------------------------------------------

    private void loadPlaylist(long maximumAge) {
        // Load the playlist from file on local storage.
        Intent intent = new Intent("com.selrinex.Radio97431.PlaylistManager.action.LOAD", null, this, Radio97431_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97431_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
        // an expansion.
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97431.PlaylistManager.action.SAVE", null, this, Radio97431_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97431_playlist.json");
        // The playlist is passed through the manager's static slot, so it must be set before the
        // save service starts.
        Radio97431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the manager's playlist, gives it the saved repeat mode and the current shuffle mode,
     * and carries the service's position and state over to it; returns false only when the manager
     * has no playlist.
     */
    private boolean loadPlaylistFromManager() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Read before this.playlist is replaced, so the old playlist's shuffle mode carries over.
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        boolean playlistLoaded = false;
        Playlist updatedPlaylist = Radio97431_PlaylistManager.getCurrentPlaylist();

        if (updatedPlaylist != null) {
            playlistLoaded = true;
            playlist = updatedPlaylist;
            playlist.setRepeatMode(repeatMode);
            playlist.setShuffleMode(playlistMode);
            // Bring the service's playlist in line with the loaded one
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.resetSeed();
                    if (!audioPlaylist.isEqualTo(playlist)) {
                        // A service on a different playlist is left alone; the method returns
                        // without handing it the new playlist.
                        if (!audioPlaylist.isSamePlaylist(playlist)) {
                            return playlistLoaded;
                        }
                        int index = audioPlaylist.getCurrentIndex();

                        // The service's index is kept when it still points at its current item;
                        // say index 4 holds that item, then the new playlist's position becomes 4.
                        // Otherwise the item is searched for by identity, then by URI.
                        if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                            // Look up the service's current item in the new playlist
                            index = -1;
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.getUri());
                                }
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied so the new playlist's rows show
                    // playing or paused correctly.
                    playlist.setPlaybackState(audioService.getState());
                }

                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
            }
        }

        return playlistLoaded;
    }

    /**
     * Does nothing without a time label; otherwise it also makes the label visible so blinking
     * cannot stop in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is found again when onStop has dropped it, and the label goes back to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the text survives and is saved in
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one button is visible: pause while playing from this activity's playlist, play
        // in every other case.
        boolean visible = playing && isServicePlaylistLoaded();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showStatus(String statusMessage) {
        // Empty or null messages show nothing, which is how menu actions that pass null stay
        // silent.
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }
}
