/*
 * Shows a radio playlist in a list and plays it through a bound AudioService, with transport
 * buttons, shuffle and repeat toggles, a track-info dialog and sharing. The playlist is built from
 * resource arrays, or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Radio97424_PlaylistManager, which returns it through its static current playlist and a
 * broadcast. The playlist field is shared by the list adapter, the service and the manager, and
 * mergeServiceState and onServiceConnected carry the service's current track over to whichever
 * playlist object is adopted. onStart binds the service and registers three receivers, and onStop
 * undoes each of these.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons; onClick dispatches on the
 * clicked view's id.
 */
public class Radio97424 extends SherlockListActivity implements View.OnClickListener {
    private static boolean staticFlag = true;
    /**
     * Shared by every instance; onCreate asks it for the "list" action bar setting before applying
     * the theme.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();

    // Playlist stuff
    private Playlist playlist;
    /**
     * Added to a list position to get a playlist index in onListItemClick and both context menu
     * handlers; with the default of zero, row 3 maps to index 3.
     */
    private int playlistOffset;
    /**
     * Cleared once refreshList or onServiceConnected has decided whether to start track 0, so that
     * automatic start happens at most once per fresh activity.
     */
    private boolean initialLoad; // true if not restoring previous playlist,
                                 // false if so
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Also decides whether onStop saves the playlist and onRestart reloads it; it is saved in
     * instance state so a recreated activity keeps the mode it had.
     */
    private boolean playlistExpandable; // true to use PlaylistManager service
    /**
     * Set true in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Filled by onRestoreInstanceState, applied to the ListView in onResume and then set back to
     * null, so a later resume does not jump back to an old position.
     */
    private Parcelable listState; // list view state (scroll pos, etc)

    // Refresh button
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * replays it once refreshItem is found. Kept across recreation in the saved bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set true whenever the playlist turns out
     * to be expandable.
     */
    private boolean needRefreshAction;
    
    // Track info and metadata
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should be on screen; its OK button and cancel
     * listener clear it, and onPrepareDialog only fills the dialog while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched behind progress dialog 3; a non-null value restored in
     * onCreate counts as a paused fetch and forces a reload with zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata, asset or remote info task; it is cancelled when progress dialog 3 is
     * cancelled and in onDestroy, and each listener sets it back to null when it finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The info strings fill dialog 2 section by section; a null or empty value hides that
     * section's heading, line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; saved only while the dialog shows and reset to 0
     * by every fresh fetch.
     */
    int trackInfoScrollY;

    // UI controls
    private SeekBar seekBar;
    /**
     * The views below are looked up lazily by the setters and updatePlayButtons; onStop nulls
     * trackTitleView and seekBar so they are looked up afresh after the next start.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    private String statusText; // text last shown as track title

    // Audio service connection
    private AudioService audioService;
    
    /**
     * Registered in onStart and unregistered and nulled in onStop; null means not registered,
     * which lets onStart register it again.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection; the context-menu cache actions call it directly when non-null and
     * otherwise send AudioCacheService intents.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheStateTask cacheTask;
    private CacheLoadTask cacheServiceHelper;
    private boolean cacheBound;

    /**
     * These three flags gate the ringtone, notification and alarm context menu entries and their
     * handlers; as initialised they are false, so those entries are only added if something sets
     * them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Registered and unregistered on the same onStart/onStop schedule as the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so a new message replaces the text on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Together with serviceBinding this stops onStart and playTrack from binding twice;
     * serviceBinding is set before bindService and both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false; // true while binding to the audio service

    /**
     * Created on the main thread; onPrepareDialog posts to it so dialog changes run after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 if the window manager reports no default display.
     */
    private int displayRotation = -1; // set in onCreate()

    /**
     * Gates the share entry in the context menu and its handler; shareMenuEnabled gates the share
     * action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * -1 means not resolved yet; onCreate asks ThemeHelper for it only then.
     */
    int themeId = -1;

    /**
     * Flipped by each blinker tick, so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Called when the activity starts up. Do activity initialization.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the control stub and buttons can be found below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Replaces the control stub with the radio control layout; if inflation returns nothing
        // the stub is hidden, and otherwise the inflated track title gets a fixed grey text
        // colour.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID); // inflated layout keeps its own id
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated
                        .findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // A colour string that ColorParser rejects leaves the layout's default
                        // colour in place.
                        trackTitle.setTextColor(ColorParser
                                .parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Each button is looked up only if not yet known and is wired to onClick only if the
        // layout has it, so layouts without a stop button still work.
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

        // Resolved once per instance; onStart and the share text reuse it.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        // Without an action bar the theme steps are skipped; onStart still passes the bar to
        // applyActionBarTheme.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ThemeHelper
                    .setupActionBar(bar, false, themeResolver.resolve(this, "list"));
            ThemeHelper.applyTheme(this, bar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Restores dialog, title and spinner state saved in onSaveInstanceState; missing keys give
        // false, null or 0.
        boolean paused = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info fetch was interrupted, which counts as
            // paused below.
            paused = (trackInfoItem != null);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title straight away instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start, with no saved bundle, may auto-start track 0.
        initialLoad = (savedInstanceState == null);

        // Restore playlist or load new one

        if (!Radio97424_PlaylistManager.isLoading(this)) {
            // If service isn't already busy with playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio97424_track_types,
                    R.array.Radio97424_track_files);
            // An expandable playlist is requested from the manager, and the reply arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000. It is sent to the manager as the maximum
                // age of the saved playlist; when the dialog was showing or a fetch was pending, 0
                // is sent instead.
                long allowedAge = 86400000; // 24 hours
                if (showingTrackInfo || paused) {
                    allowedAge = 0;
                }
                loadPlaylist(allowedAge);
            } else {
                // A fixed playlist is built from the four resource arrays, with the shuffle order
                // from getPlaybackOrder and repeat off, and is shown at once.
                playlist = new Playlist.PlaylistBuilder(this).setFolder(
                        "Radio97424/radio_playlist_464585_378700_97424").setResources(this,
                        R.array.Radio97424_track_files,
                        R.array.Radio97424_track_titles,
                        R.array.Radio97424_track_descriptions,
                        R.array.Radio97424_track_types).setLoadMode(
                        Playlist.LoadMode.AUTOMATIC).setShuffleMode(
                        getPlaybackOrder()).setRepeatMode(
                        Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // While the manager is already busy, no new request is sent; a fresh start still works
            // out expandability, but a restored activity keeps the flag from its bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio97424_track_types, 
                        R.array.Radio97424_track_files);
            }
            // The spinner is requested now and shown once the refresh menu item exists.
            if (Radio97424_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // The rotation is read once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called before the activity comes to the foreground. Bind to the service
     * and reset the UI.
     */
    @Override
    protected void onStart() {
        // onStart binds the service and registers the receivers; onStop undoes each of them.
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBar bar = getSupportActionBar();
        ThemeHelper.applyActionBarTheme(bar, themeId);

        // The play mode preference may change while the activity is stopped, so it is read on
        // every start.
        sourceType = PodcastPreferences.getPlayMode(this);
        // Binding starts only when neither bound nor already binding; onServiceConnected sets
        // serviceBound when the connection completes.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and the PLAYER_TYPE extra travel with the bind intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so each start registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrinex.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the manager's load, save, expand and error results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from any service reference already held; it does nothing until
        // audioService is set and is playing this playlist.
        refreshPlaybackUi();
    }
    
    @Override
    protected void onRestart() {
        // Only the manager-backed playlist is refreshed on restart: an expanded status triggers a
        // new expansion, and a saved one is reloaded.
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            
            PlaylistStatus status = Radio97424_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // DAY_IN_MILLIS is the same 86,400,000 ms maximum age that onCreate uses.
                long millisecs = DateUtils.DAY_IN_MILLIS; // 1 day (24 hours)
                loadPlaylist(millisecs);
            }
        }
    }

    /**
     * Called when the activity is ready to start interacting with the user.
     * Restore the saved list position.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The saved scroll state is applied once and then dropped.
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
     * Called when the activity is no longer in the foreground. Save the list
     * position.
     */
    @Override
    protected void onPause() {
        // savePosition stores the list scroll and current track while the ListView still holds its
        // rows.
        LifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Called when the activity goes out of view. Unbind from the audio service
     * and unregister the receivers.
     */
    @Override
    protected void onStop() {
        // Ends what onStart began, and also saves the playlist, cancels the cache task and stops
        // the timers.
        super.onStop();

        // A save is skipped while the manager is already saving.
        if (playlistExpandable && !Radio97424_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the background cache scan; the reference is dropped
        // so the task is not reused.
        if (cacheTask != null) {
            cacheTask.cancel(true); // interrupt if running
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again; the audioService reference
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering and nulling here pairs with the null checks in onStart.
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
            // Stopping the blinker could leave the time hidden mid-blink, so it is made visible
            // again and its pending progress update is removed.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // After the next start these views are looked up afresh, and the null title view lets
        // refreshPlaybackUi set the title again.
        trackTitleView = null;
        seekBar = null;

        // hideRefreshSpinner also clears any pending spinner request.
        hideRefreshSpinner();
        
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch, drops the service reference and clears both album art drawables
        // so the view holds no images.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        this.audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Called before the activity goes out of view so we can save info we want
     * to restore later.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list state goes both into the field and into the bundle under listState, which
        // onRestoreInstanceState reads back.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The item is saved only while a fetch is pending; its presence in the bundle makes
        // onCreate treat the restart as paused.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restore the ListView state that was stashed in onSaveInstanceState().
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Only the list state is read here; the other saved values were already read in onCreate.
        super.onRestoreInstanceState(inState);
        listState = inState.getParcelable("listState");
    }
    
    /**
     * Starts a manager expansion: the manager gets an empty playlist that has only folder, modes
     * and owner set, plus the resource array ids and file name, and is told to save after
     * expanding. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.selrinex.Radio97424.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97424_PlaylistManager.class);

        Playlist playlist = new Playlist.PlaylistBuilder(this).setFolder("Radio97424/radio_playlist_464585_378700_97424").setLoadMode(
                Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaybackOrder()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(
                getClass().getName()).build();

        // If no playlist was built, a toast is shown and the list keeps showing the previous
        // playlist.
        if (playlist != null) {
            Radio97424_PlaylistManager.setCurrentPlaylist(playlist);
            service.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97424_track_files);
            service.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97424_track_titles);
            service.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97424_track_descriptions);
            service.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97424_track_types);
            service.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97424_playlist.json");
            service.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(service);

            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Show what we had before in list
            ListView listView = getListView();
            refreshList(listView);
        }
    }

    /**
     * Initialize ListView adapter, restore the position in the ListView and,
     * on initial load, start the first track if the service is preparing or
     * paused on another playlist.
     * 
     * @param listView The ListView to refresh with our playlist.
     */
    private void refreshList(ListView listView) {
        // Gives the adapter the current playlist, restores the scroll position that savePosition
        // stored, and on a fresh start may begin playback once.
        if (listView != null) {
            // The adapter is created once; later calls only swap its playlist, so the ListView
            // keeps its adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, 
                         R.layout.audio_list_row_radio97424));
            } else {
                // Tell adapter to use another playlist
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // listIndex and listTop come from savePosition; with none stored the list opens at
                // row 0, offset 0.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Runs once per fresh start. It starts the first track if the service is stopped, or
            // if it is paused on a different playlist.
            if (initialLoad && playlist != null && audioService != null) {
                // The track is started when the service is stopped, or paused on a different
                // playlist. A service paused on this same playlist is left alone so the listener
                // can resume it.
                boolean restorePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restorePlayer)) {
                    playTrack(0);
                }

                // Cleared whether or not a track was started, so the check runs only once.
                initialLoad = false;
            }
        }
    }

    /**
     * Makes index current locally, hands the playlist to the service, and asks the service to play
     * that index with auto-play off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter, not the playlist, supplies the item, so index must be a valid adapter
        // position.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the title view makes refreshPlaybackUi fetch it again and set the new title.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Called when a row is clicked in the ListView.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // List position plus offset gives the playlist index; a negative result is ignored.
        int index = position + playlistOffset;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and local playlist and stores its name under
     * REPEAT_MODE, where getRepeatMode reads it back. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences settings = getSharedPreferences(
                "com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the order to the local playlist and to the service's own playlist, which may be a
     * different object, and stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.setShuffleMode(shuffleMode);
        }

        SharedPreferences settings = getSharedPreferences(
                "com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The order comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
        // constant; the repeat button catches this and falls back to OFF.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(
                "com.selrinex.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    // Save track index and list position when we're not in the foreground
    private void savePosition() {
        // The first visible row and its top edge in pixels are stored; a row scrolled half out has
        // a negative top, so row 5 at -20 comes back exactly via setSelectionFromTop(5, -20).
        int index = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        int offset = (child == null ? 0 : child.getTop());

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                // The player state and current track are stored only when there is a playlist.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());

                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // /////////////////////////////////// OPTIONS MENU /////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from two resources: the share action is kept or removed first,
        // then the default items are added and the refresh item is kept or removed.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The provider gets the share intent as it stands when the menu is built.
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept so showRefreshSpinner can swap its action view, and a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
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
        // handled stays true only for actions fully dealt with here; the shuffle items and missing
        // playlists pass the item on.
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.refresh: {
                savePosition(); // should know where to return to
                // A refresh asks the manager for a new expansion, and its PLAYLIST_EXPANDED
                // broadcast swaps in the result.
                expandPlaylist();
                break;
            }
            
            case R.id.share: {
                startActivity(createShareIntent());
                break;
            }
            // Both shuffle items change the mode and still pass the item on to ThemeHelper and
            // super.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // The repeat items need a playlist; without one the item is passed on.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }
                Toast
                        .makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                break;
            }

            default:
                handled = false;
                break;
        }

        // An unhandled item goes first to ThemeHelper and then, if it declines, to the superclass.
        return handled == true ? true : (ThemeHelper.handleOptionsItem(this,
                    item) == true ? true : super.onOptionsItemSelected(item));
    }

    /**
     * True only when a service is bound and its playlist counts as the same as the local one by
     * isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // /////////////////////////////////// LONG-CLICK MENU /////////////////////////////////

    /**
     * Called when the list-item context menu is to be built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry's group id names the action and its item id carries the list position: 6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected adds the
        // offset back.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + playlistOffset;
        // No entries are added for an index the playlist does not hold.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as checked by isPhoneTypeAvailable.
            if (ringtoneEnabled && isPhoneTypeAvailable()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu option for the ListView is selected.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Dispatches on group id; the item id holds the list position, and -1 is treated as no row
        // and passed to the superclass.
        boolean handled = true;
        Intent intent = null;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            itemIndex += playlistOffset;

            int type = item.getGroupId();
            switch (type) {
                // Groups 1 to 3 act only if their flag is still set, then hand the index and sound
                // type to setAsSound.
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Sends a plain-text ACTION_SEND with the item's description, and shows a toast
                // instead when the playlist or item is missing.
                case 4:
                    if (shareEnabled) {
                        AudioItem selectedItem = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String extraText = describeItem(selectedItem);
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, ThemeHelper
                                            .getAppName(this, themeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // fetch for it.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.getType().isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download a cacheable, non-live item, with auto-play on for 11
                // and off for 12. The bound cache service is called directly, otherwise a DOWNLOAD
                // intent carries the URI.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && selectedItem.getType().isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selectedItem.getUri(), false, true);
                            } else {
                                intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && selectedItem.getType().isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selectedItem.getUri(), false,
                                        false);
                            } else {
                                intent = new Intent(
                                        "com.selrinex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen index through playTrack.
                case 14: {
                    playTrack(itemIndex);
                    break;
                }

                case 15: {
                    playTrack(itemIndex);
                    break;
                }

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; the service is synced and auto-play turned off first.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        // Pause playback
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        // Stop playback
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }

                // For the service's current track, the position is reset and its cached bytes are
                // set to 0; for any other row only the cached bytes are zeroed. The list is
                // redrawn whenever something changed.
                case 18: {
                    boolean downloadCancelled = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            if (cacheService != null) {
                                cacheService.setBytes(playlist.getUri(itemIndex), 0);
                            }

                            downloadCancelled = true;
                        } else if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(itemIndex), 0);
                            downloadCancelled = true;
                        }
                    }
                    if (downloadCancelled) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // carrying the URI.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.getUri());
                            } else {
                                intent = new Intent("com.selrinex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = false;
            }
        } else {
            handled = false;
        }

        // Anything not handled falls through to the superclass.
        if (!handled) {
            // No processing -- allow the parent class to handle it.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // /////////////////////////////////// DIALOGS /////////////////////////////////

    /**
     * Called from Activity.showDialog(ID) the first time the dialog ID is used.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is built only once by the framework until removeDialog discards it. Id 2 is the
        // track info dialog, id 3 the fetch progress, and id 0 comes from DialogFactory.
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);

                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                     int whichButton) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                // Shown while the track info is fetched in the background

                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate spinner shows while the fetch runs.
                dialog = progressDialog;

                String getTrackInfo = getString(R.string.getting_track_info);
                progressDialog.setMessage(getTrackInfo);
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                            public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Called immediately before a dialog is displayed. You can intercept this
     * to make last-minute changes to a Dialog (e.g., updating content info).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every show: dialog 2 is filled from the info fields, and dialog 3 starts the
        // fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title gets a placeholder, while the other sections are hidden
                        // when their value is empty.
                        if (infoTitle == null || infoTitle.length() == 0) {
                            titleView
                                    .setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(infoTitle);
                        }
                    }

                    // Artist, album, year, stream status and description use the same pattern:
                    // with a value the heading, line and text are shown, and with none all three
                    // are hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription == null
                            || infoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets it run after the dialog has laid out its
                                // content; before layout the ScrollView has nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // Starts the fetch for the pending item. Live streams get ShoutcastInfo from a
                // MetadataTask; other tracks get tag data from an asset or remote info task. Each
                // listener closes dialog 3, fills the fields and opens dialog 2.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String trackUri = item.getUri();
                        trackInfoItem = item;

                        MetadataTask metadataTask = new MetadataTask(
                                new MetadataTask.MetadataListener() {
                            @Override
                                    public void onMetadata(
                                            ShoutcastInfo shoutcastInfo) {
                                removeDialog(3);
                                trackInfoItem = null;

                                // With no metadata, or the empty instance, only the item title is
                                // shown and the stream section stays hidden.
                                if (shoutcastInfo == null
                                        || shoutcastInfo == ShoutcastInfo.empty()) {
                                    infoTitle = item.getTitle();
                                    infoShoutcast = "";
                                } else {
                                    String lineSeparator = System
                                            .getProperty("line.separator");
                                    // A non-empty song title goes under the station title after a
                                    // blank line, giving the item title, two line separators, then
                                    // the song.
                                    if (shoutcastInfo.getSongTitle().length() > 0) {
                                        infoTitle = item.getTitle()
                                                + lineSeparator
                                                + lineSeparator
                                                + shoutcastInfo.getSongTitle();
                                    } else {
                                        infoTitle = item.getTitle();
                                    }
                                    // A non-zero status counts as online.
                                    String status = shoutcastInfo.getStatus() != 0 ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline);
                                    // The stream section is five lines: status, current and unique
                                    // listeners, peak listeners, maximum listeners and bitrate.
                                    infoShoutcast = status
                                            + lineSeparator
                                            + getString(
                                                    R.string.metadata_current_listeners,
                                                    shoutcastInfo
                                                            .getCurrentListeners(),
                                                    shoutcastInfo
                                                            .getUniqueListeners())
                                            + lineSeparator
                                            + getString(
                                                    R.string.metadata_peak_listeners,
                                                    shoutcastInfo
                                                            .getPeakListeners())
                                            + lineSeparator
                                            + getString(
                                                    R.string.metadata_max_listeners,
                                                    shoutcastInfo
                                                            .getMaxListeners())
                                            + lineSeparator
                                            + getString(
                                                    R.string.metadata_bitrate,
                                                    shoutcastInfo
                                                            .getBitrate());
                                }

                                // A stream has no artist, album or year, so those sections hide,
                                // and the scroll resets to the top.
                                infoArtist = "";
                                infoAlbum = "";
                                infoYear = "";
                                infoDescription = item.getDescription();
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                                });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackUri);
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener trackListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                trackInfoItem = null;

                                // Tag values replace the old ones; a null result clears artist,
                                // album and year so they hide.
                                infoTitle = item.getTitle();
                                if (trackInfo != null) {
                                    infoArtist = trackInfo.getArtist();
                                    infoAlbum = trackInfo.getAlbum();
                                    infoYear = trackInfo.getYear();
                                } else {
                                    infoArtist = "";
                                    infoAlbum = "";
                                    infoYear = "";
                                }
                                infoShoutcast = "";
                                infoDescription = item.getDescription();
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    trackListener);
                            this.trackInfoTask = assetTask;
                            try {
                                String trackUri = item.getUri();
                                // An asset URI is relative to the playlist folder; with folder "a"
                                // and URI "b.mp3" the path opened is "a/b.mp3". An empty folder
                                // leaves the URI as is.
                                String folder = playlist != null ? playlist.getFolder()
                                        : "Radio97424/radio_playlist_464585_378700_97424";
                                if (folder != null && !"".equals(folder)) {
                                    trackUri = folder + "/" + trackUri;
                                }
                                AssetFileDescriptor source = getAssets()
                                        .openFd(trackUri);
                                assetTask.execute(source);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears with
                                // title and description. The change is posted so dialog 3 is
                                // removed after this onPrepareDialog call returns.
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoItem = null;
                                            trackInfoTask = null;

                                            infoTitle = item.getTitle();
                                            infoArtist = "";
                                            infoAlbum = "";
                                            infoYear = "";
                                            infoShoutcast = "";
                                            infoDescription = item.getDescription();
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are read from their URI in the background.
                            RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(
                                    trackListener);
                            this.trackInfoTask = trackInfoTask;

                            trackInfoTask.execute(item.getUri());
                        }
                    }
                } else {
                    // With no pending item, such as a progress dialog reshown after its fetch
                    // state was lost, the spinner is removed and a toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio97424.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneTypeAvailable() {
        // A missing telephony service counts as available; only PHONE_TYPE_NONE, as on a device
        // with no phone radio, returns false.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, the playlist and item exist, the item is
     * not a live stream, and for ringtones that a phone radio exists. It then hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                                getRingtoneLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneTypeAvailable() == false
                            && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.selrinex.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra(
                                "com.selrinex.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent
                                .putExtra(
                                        "com.selrinex.SetRingtoneService.RINGTONE_TYPE",
                                        soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the context menu; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int soundType) {

        String ringtoneLabel;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }

        return ringtoneLabel;
    }

    /**
     * Share text comes from what the active service is playing, with its URI if shareable;
     * otherwise from the local current item via describeItem. If both give nothing, it says the
     * app is being listened to.
     */
    private Intent createShareIntent() {
        String extraText = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            // The service's no-track placeholder is not shared as a title.
            if (title != null && title.length() > 0
                    && title.equals(getString(R.string.no_track)) == false) {
                extraText = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                // A space separates title text and URI only when there is title text.
                if (extraText.length() > 0) {
                    extraText += " ";
                }
                extraText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem shareItem = playlist.getCurrentItem();
            extraText = describeItem(shareItem);
        }
        if (extraText.length() == 0) {
            extraText = getString(R.string.listening_to, ThemeHelper
                    .getAppName(this, themeId));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);

        return intent;
    }

    /**
     * Formats "title (artist, album, year)", leaving out empty parts and their commas, then a
     * space and the URI when shareable. For example title T, artist A, year Y gives "T (A, Y)". A
     * titleless item gives just its URI, and the result goes into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";
        if (item != null) {
            trackText = item.getTitle();
            if (trackText != null && trackText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addAlbum = (album != null && album.length() > 0);
                boolean addYear = (year != null && year.length() > 0);
                if (addArtist || addAlbum || addYear) {
                    trackText += " (";
                    if (addArtist) {
                        trackText += artist;
                        if (addAlbum) {
                            trackText += (", " + album);
                        }
                        if (addYear) {
                            trackText += (", " + year);
                        }
                    } else if (addAlbum) {
                        trackText += album;
                        if (addYear) {
                            trackText += (", " + year);
                        }
                    } else if (addYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.getUri();
                }
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    trackText = item.getUri();
                } else {
                    trackText = "";
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop need a bound service. Previous and next go through the service when
        // it plays this playlist, and otherwise only move the local current index. The two
        // indicator boxes toggle shuffle and cycle repeat.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                                
                    // Play restarts from the local current index, or 0 without a playlist, after
                    // handing the playlist to the service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, 
                        this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;                     
                     intent.putExtra("com.selrinex.extra.TRACK_INDEX", index); 
                     intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                     startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Moving the local index alone changes no playback; the adapter is told to
                        // redraw the current-row marker.
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }                            
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle_box:
                    // Shuffle flips between SEQUENTIAL and SHUFFLE based on the order
                    // getPlaybackOrder reports, with a toast naming the new state.
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat_box:
                    Playlist.RepeatMode repeatMode;
                    // An unreadable stored mode counts as OFF, so the next tap selects ONE_TRACK.
                    try {
                        repeatMode = getRepeatMode();
                    } catch (IllegalArgumentException e) {
                        repeatMode = Playlist.RepeatMode.OFF;
                    }
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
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
                    break;
            }
        }
    }

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible is read before it is flipped, so consecutive ticks alternate the time
            // between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (blinkVisible) ? false : true;
            }
        }
    });

    // Update time played during playback
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, and 0:00 is shown.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // The updater reschedules itself every 1000 ms only while playing, so a pause
                    // or stop ends the loop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        // Not paused or stopped; schedule another update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the chain is posted on the time view instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Not paused or stopped; schedule another update
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws title, time and buttons, but only when the service is playing this playlist; an
     * inactive service shows 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only when its view was dropped, as after onStop or playTrack,
                // so newer broadcast text is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Start time indicator while playing, in place of an earlier one
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single updater chain running, however often
                    // this is called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void mergeServiceState(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list. When the service holds a different
        // playlist, the service is left untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                Playlist.resetSeed();
                // If the service list equals the old local one, only the playback state is copied;
                // otherwise the current index has to be found in the loaded list.
                if (audioServiceList.isEqualTo(playlist) == false) {
                    if (audioServiceList.isSamePlaylist(loadedPlaylist) == false) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched in the loaded list by identity
                    // and then by URI, and -1 means not found.
                    int index = audioServiceList.getCurrentIndex();
                    if (index == -1
                            || AudioItem.areSame(
                                    audioServiceList.getItem(index),
                                    audioService.getCurrentItem()) == false) {
                        AudioItem modelItem = audioService
                                .getCurrentItem();
                        if (modelItem != null) {
                            index = loadedPlaylist.indexOf(modelItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(modelItem
                                        .getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched index leaves the loaded list's own current index in place.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.setPlaybackState(audioService
                        .getState());
            }

            // From here the service plays the loaded list object, including when it had no
            // playlist before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.syncPlaylist();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // success
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
                // error
            } else {
                // ignore unknown intent
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service alignment is worked out against the old playlist before it is replaced: true
            // when a bound service has no playlist or the same one as the activity. A missing
            // service makes it false, so the setPlaylist calls below are skipped.
            boolean services_aligned = true;
            String action = intent.getAction();
            if ("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                services_aligned =
                        (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist) == true));

                // A loaded list gets the saved repeat mode and the shuffle order from
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager hands the playlist over through its static slot, the same one
                // savePlaylist and expandPlaylist fill.
                Playlist loaded_playlist = Radio97424_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    // The merge runs before the list redraw so the restored current track is
                    // marked at once.
                    mergeServiceState(playlist);

                    refreshList(getListView());

                    // The adopted list, with its new modes, is written back through the manager.
                    savePlaylist();

                    if (services_aligned == true) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    refreshPlaybackUi();

                    // The blinker is restarted here because a reload can follow a restart while
                    // playback stays paused.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // error - did not fulfill conditions for load
                expandPlaylist();
            } else if ("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, but without saving, since the expansion request already
                // asked the manager to save, and with the refresh spinner hidden afterwards.
                services_aligned =
                        (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist) == true));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loaded_playlist = Radio97424_PlaylistManager.getCurrentPlaylist();

                if (loaded_playlist != null) {
                    playlist = loaded_playlist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    mergeServiceState(playlist);

                    refreshList(getListView());
                    if (services_aligned == true) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                hideRefreshSpinner();
            } else if ("com.selrinex.Radio97424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // success
                // Nothing more to do
            } else if ("com.selrinex.Radio97424.PlaylistManager.broadcast.ERROR".equals(action)) {
                // error
                String status = intent
                        .getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            // nothing to do
                            break;
                    }
                }
            } else {
                // ignore unknown intent
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97424 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Disregard if not playing this playlist
            if (isPlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String stateName = intent
                            .getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra(
                            "com.selrinex.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must hold a PlaybackState constant name, or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            // Stopped resets seek bar and time, shows the play button, stops the
                            // blinker and blanks the title unless it already shows the no-track
                            // text.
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

                            if (statusText != null
                                    && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new title and the pause button and starts the time
                        // at 0:00.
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
                            // Playing starts the progress updater through refreshPlaybackUi and
                            // ends any blink.
                            refreshPlaybackUi();

                            updatePlayButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows play and blinks the frozen time.
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their play-state markers follow.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                    // Update current position as it changes
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing; the time text updates
                        // even without a seek bar.
                        int seekPosition = intent.getIntExtra(
                                "com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra(
                                "com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                    .equals(action)) {
                    // Update current player status or track title as it
                    // changes
                    String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder. While stopped, incoming text is
                    // blanked unless the title already shows that placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.selrinex.broadcast.TRACK_CHANGED"
                                    .equals(action)) {
                    // nothing to do
                } else if ("com.selrinex.broadcast.ERROR"
                                    .equals(action)) {
                    // An error message replaces the title; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and brings cache entries for each playlist item in line with the
     * service's play state and the files on disk. It reads everything through radio, which must be
     * set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Radio97424 radio;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean dataChanged = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // With caching disabled every complete entry is unsaved; with it enabled, only
                // entries whose file no longer exists.
                boolean removeUnused = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (radio.audioService != null) {
                    boolean current = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current,
                    // so no row matches it.
                    AudioItem currentItem = (current) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        // Update item's state in cache to reflect play state in audioService
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean same = item.isSameAs(currentItem);

                            if (radio.cacheService.hasItem(uri)) {
                                // Clear pinned state if the cached file is missing
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.isComplete()) {
                                    boolean exists = removeUnused;
                                    if (removeUnused
                                        && !(radio.cacheService != null
                                                    && uri != null && uri.length() > 0 &&
                                                    new File(radio.cacheService.getFilePath(uri)).exists())) {                                        
                                        exists = false;
                                    }
                                    if (!exists) {
                                        radio.cacheService.setSaved(uri, false);
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.getState();
                                // With auto-download on, queued cacheable non-live items are
                                // downloaded again without auto-play.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        radio.cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop items no longer being played
                                    if (!current || !same) {
                                        // An entry marked playing or streaming that is no longer
                                        // the service's current track is set to STOPPED.
                                        radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // Update state for current item in AudioCacheService based on audioService state
                            if (current && same) {
                                // The current track's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged when
                                // stopped.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        radio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved-file check runs.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.isComplete()) {
                                    boolean exists = removeUnused;
                                    if (removeUnused &&
                                            !(radio.cacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                    new File(radio.cacheService.getFilePath(uri)).exists())) {                                        
                                        exists = false;
                                    }
                                    if (!exists) {
                                    radio.cacheService.setSaved(uri, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether the rows need redrawing.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // A cancelled task does not touch the list.
            if (!isCancelled() && dataChanged) {
                BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder wrapping the AudioService.
            audioService = (AudioService) ((ServiceBinder) service)
                            .getService();

            serviceBound = true;

            if (audioService != null) {
                // A service reconnected while paused on this playlist resumes the blink.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Update buttons, seek bar, etc.
            refreshPlaybackUi();

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServiceList = audioService.getPlaylist();
                    if (audioServiceList != null && audioServiceList.size() != 0) {
                        // A matching service playlist replaces the local one, so activity, adapter
                        // and service share one object. If the service has none or an empty one,
                        // it is given the local playlist.
                        if (playlist.matches(audioServiceList)) {
                            playlist = audioServiceList;
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServiceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                    }

                    // Same one-time start rule as refreshList; whichever of the two first has both
                    // a playlist and a service applies it.
                    if (initialLoad) {
                        boolean restorePlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !restorePlayer)) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is asked for the app's cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            cacheService.requestItem("Radio97424_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * The pause button shows only while playing this playlist, and the play button otherwise; for
     * example a playing service on another playlist still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playVisible = true;
        boolean pauseVisible = false;

        if (playing && isPlayingPlaylist()) {
            playVisible = false;
            pauseVisible = true;
        } else {
            playVisible = true;
            pauseVisible = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Before the refresh item exists, the request is only remembered, and onCreateOptionsMenu
     * calls this again when the item is found.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }
    
    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent("com.selrinex.Radio97424.PlaylistManager.action.LOAD", null, this,
                Radio97424_PlaylistManager.class);
        service.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97424_playlist.json");
        service.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    private void savePlaylist() {
        Intent service = new Intent("com.selrinex.Radio97424.PlaylistManager.action.SAVE", null, this,
                Radio97424_PlaylistManager.class);
        service.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97424_playlist.json");
        // The manager saves whatever sits in its static slot, so the current playlist is put there
        // before the SAVE intent starts.
        Radio97424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

}
