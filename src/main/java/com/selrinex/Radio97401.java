/*
 * Lists the tracks of one radio playlist, drives an audio playback service from that list and
 * mirrors the service's state back onto the screen. The playlist is either built straight from
 * resource arrays or, when expandable, loaded from a saved file or expanded by the playlist
 * manager service. PlaylistManagerReceiver turns the manager's broadcasts into a new playlist,
 * applies the saved shuffle and repeat modes and hands it to the bound audio service. onStart
 * binds the audio service and registers three broadcast receivers; onStop undoes both, saves an
 * expandable playlist and stops the blink and time updaters. Broadcasts from the audio service
 * update the title, time text, seek bar, play/pause buttons and row states, but only while the
 * service plays this activity's playlist.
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

public class Radio97401 extends SherlockListActivity implements View.OnClickListener {
    private static boolean autoStart = true;
    /**
     * Refreshed from the play-mode preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated when the track info dialog is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView; // track info display
    /**
     * Set once a lookup has finished and the info dialog is shown, and cleared by the dialog's OK
     * button or by cancelling it. It is saved in the bundle, and after a restore it makes onCreate
     * load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save, reset to 0
     * whenever new info arrives, and reapplied by a posted scrollTo when the description section
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings hold the last lookup's results between the task listener and
     * onPrepareDialog. An empty or null value hides that section of the dialog, and all of them
     * survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up. The context menu sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the task, and the result listener or a
     * cancel clears it. A non-null value restored from the bundle means a lookup was still
     * running.
     */
    AudioItem currentAudioItem;
    
    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog; the info dialog is only
     * shown after the progress dialog's lookup completes.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Holds whichever lookup is running: a MetadataTask, AssetInfoTask or RemoteTrackInfoTask.
     * This lets the progress dialog's cancel listener and onDestroy stop it; each listener sets it
     * back to null when done.
     */
    TrackInfoTask trackInfoTask; // track info
    /**
     * -1 means not yet resolved; onCreate asks ThemeHelper for the id only in that case, and the
     * value is reused for the action bar and the app name in share texts.
     */
    int themeId = -1; // theme
    private Playlist playlist; // track list
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState. onResume applies
     * it once and nulls it, so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * True when the track arrays describe a playlist the manager can expand. It decides whether
     * the playlist is loaded, expanded and saved through the manager or simply built locally.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction; // if refresh button is to be shown
    /**
     * True only for a launch without saved state. Whichever of updateList or onServiceConnected
     * first sees both a playlist and a bound service may start track 0, and then clears it so
     * autoplay happens at most once.
     */
    private boolean firstResume;
    /**
     * Records a showProgress call made before the options menu existed; onCreateOptionsMenu then
     * puts the spinner on the refresh item.
     */
    private boolean startProgressWhenReady; // true to start progress before options menu created
    /**
     * Refresh item of the current options menu, or null when the menu has not been created or has
     * no refresh item; the progress spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem; // for action bar etc
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingConfiguration; // true if retained configuration
    /**
     * Added to list positions to form playlist indexes in the click and context-menu handlers.
     */
    private int listOffset;
    /**
     * The seek bar and time text view are looked up lazily by the broadcast handlers and
     * setTimeText. onStop nulls the seek bar so it is found again in the next layout pass.
     */
    private SeekBar progressBar; // progress bar
    private TextView currentTimeView; // text view with current time
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the bundle, and compared with the no_track text to decide whether a stop should blank the
     * title.
     */
    private String statusText; // previous status text
    private CacheLoadTask cacheUpdater;
    /**
     * Cancelled and dropped in onStop so a background cache reconcile does not outlive the visible
     * activity.
     */
    private CacheRefreshTask cacheRefreshTask; // refresh cache
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when the binder connects and kept until onDestroy. Every use checks it for null, because
     * the activity runs before binding completes.
     */
    private AudioService audioService;
    /**
     * Cache service obtained through cacheServiceConnection. The context menu falls back to
     * starting the cache service with an intent whenever this is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound is true once onServiceConnected has run; serviceBinding is true from the bind
     * request until onStop. Together they stop onStart from requesting a second binding while one
     * is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    /**
     * Static so every instance shares one resolver for action bar styles.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
    /**
     * Feature switches: the three sound flags and shareEnabled decide which context menu entries
     * are added and handled, and shareProviderEnabled decides whether the options menu keeps a
     * share item with an attached share provider.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;
    /**
     * Phase of the paused-time blink; each blink tick shows the time when it is true, hides it
     * when false, then flips it.
     */
    private boolean blinkOn;
    /**
     * Used to post dialog changes so they run after onPrepareDialog has returned, not from inside
     * it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at creation; stays -1 when no default display is returned.
     */
    private int rotation = -1; // display rotation

    /** Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the content view must be set before the control stub and buttons can be
        // found.
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.audio_list);

        // show playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated only if the layout has one. NO_ID leaves the inflated
        // layout's own root id in place; if inflation returns nothing, the stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) v.findViewById(R.id.track_title);
                if (title != null) {
                    // A parse failure is swallowed, so the title simply keeps its layout colour.
                    try { title.setTextColor(ColorParser.parse("#bebebe")); }
                    catch (IllegalArgumentException ignored) { }
                }
            }
        }
        // buttons
        if (playButton == null) {
            // Each control is looked up only if not already cached, and all three route clicks to
            // onClick in this activity.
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
        
        // theme
        if (themeId == -1) {
            // Resolved only once per instance, so a theme chosen during this instance's life is
            // not overwritten.
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar style is resolved for the list screen, then the theme is applied on
            // top of it.
            int styleId = themeResolver.resolve(this, "list");
            ThemeHelper.setupActionBar(actionBar, false, styleId);
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long-presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        // check for saved state
        if (savedInstanceState != null) {
            // Restores the dialog and progress state saved by onSaveInstanceState. The status text
            // is shown again at once, so the title survives rotation before the service
            // reconnects.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            currentAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state may trigger the one-time autoplay of track 0.
        firstResume = savedInstanceState == null;

        // playlist
        if (!Radio97401_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97401_track_types, R.array.Radio97401_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // if not showing or getting track info, see if our saved playlist is still "fresh"
                if (!showingTrackInfo && currentAudioItem == null) {
                    // Asks the manager for the saved playlist if it is at most one day old, that
                    // is 24 × 60 × 60 × 1000 = 86,400,000 ms. A PLAYLIST_NOT_LOADED reply makes
                    // the receiver expand the playlist instead.
                    loadPlaylist(24L * 60L * 60L * 1000L); // if we have a fresh playlist saved, we can use it
                } else {
                    // showing track info, so we make sure we load the playlist
                    loadPlaylist(0L);
                }
            } else {
                // just use local track list; we don't need to save or load
                playlist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97401/radio_playlist_464585_378700_97401")
                .setResources(this, R.array.Radio97401_track_files, R.array.Radio97401_track_titles, R.array.Radio97401_track_descriptions, R.array.Radio97401_track_types)
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode()) // use default shuffle mode
                .setRepeatMode(Playlist.RepeatMode.OFF) // always set to OFF when creating
                .setOwner(this.getClass().getName())
                .build();
                updateList(listView);
            }
        } else {
            // playlist manager is busy
            if (savedInstanceState == null) {
                // On a fresh launch the flags must be worked out here. After a restore they
                // already came from the bundle, and a spinner is shown only while the manager is
                // expanding.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97401_track_types, R.array.Radio97401_track_files);
            }
            if (Radio97401_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentLayout);
        // Both helpers are handed the activity at creation; LifecycleHelper is called again from
        // each later lifecycle method.
        LifecycleHelper.onCreate(this, mainLayout);
        ActivityHelper.init(this);
        
        // display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Kept as -1 when the window manager returns no display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        // apply theme
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        // Re-read on every start, so a preference change made elsewhere is picked up when the user
        // returns.
        playerType = PodcastPreferences.getPlayMode(this);
        // start service
        if (!serviceBound) {
            // Binding starts the service if needed, and the service becomes usable only in
            // onServiceConnected. The intent carries a start action and a player type extra.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        // receiver
        if (audioServiceReceiver == null) {
            // The audio service broadcasts state, text, position, track and error changes;
            // AudioServiceReceiver reacts only when the service is playing this activity's
            // playlist.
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
        // Results from the ringtone service started by setRingtoneFromTrack come back on these two
        // actions.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error replies from the playlist manager drive
            // playlist installation through PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97401.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // check for audio service activity
        updatePlaybackUi();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist may have changed. EXPANDED status
        // triggers a new expansion, SAVED reloads the saved file if under one day old, and any
        // other status leaves things as they are.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            // check whether the playlist needs expanding
            PlaylistStatus status = Radio97401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // restore list state if we restored it from bundle or onSaveInstanceState
        if (listState != null) {
            // Applied once and then cleared, so only the first resume after a restore repositions
            // the list.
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
        // Stores the list scroll position and playlist state every time the activity leaves the
        // foreground; updateList reads the position back.
        savePlaybackState();
        retainingConfiguration = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding; a non-expandable one is rebuilt from resources and needs no file.
        if (playlistExpandable && !Radio97401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); // always save playlist
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            // Unbinding clears both binding flags, so the next onStart binds again; audioService
            // itself stays set until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and nulled, which lets the matching check in onStart
        // register a fresh one.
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
        // The blink is started again by onServiceConnected after the next onStart binds while
        // paused, and the updater by updatePlaybackUi.
        blinkRunner.stop();
        if (currentTimeView != null) {
            // Forces the time back to visible, since stopping the blink during its hidden phase
            // would otherwise leave it invisible, and drops any pending time update.
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Nulling the title view makes updatePlaybackUi re-read the now-playing text after the
        // next bind; nulling the seek bar forces a fresh lookup.
        trackTitleView = null;
        progressBar = null;
        // Removes the spinner and clears the deferred-start flag, so a restart does not show a
        // stale refresh animation.
        hideProgress();
        LifecycleHelper.onStop(this);
    }
    
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (trackInfoTask != null) {
            // A running lookup is cancelled so its listener does not show a dialog on a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        currentAudioItem = null;
        this.audioService = null;
        if (albumArtView != null) {
            // Drops the album art drawables before releasing the view reference.
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null; 
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stored both in the field and in the bundle; onResume restores it from the field, and
        // onRestoreInstanceState refills the field from the bundle for a new instance.
        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        // The item is written only during a lookup, so a restored instance sees null when no
        // lookup was running.
        if (currentAudioItem != null) {
            state.putParcelable("GettingTrackInfo", currentAudioItem);
        }
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last known value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Picked up again in onResume, which runs after this method.
        listState = state.getParcelable("listState");
    }

    /** Playlist */
    private void expandPlaylist() {
        // Starts an asynchronous expansion. An empty playlist carrying only folder, shuffle,
        // repeat and owner is published through the manager's static setter, and the resource
        // array ids tell the manager what to fill it with. The result arrives as PLAYLIST_EXPANDED
        // or ERROR, and the saved file is updated afterwards because SAVE_AFTER_EXPANDING is true.
        Intent expandIntent = new Intent("com.selrinex.Radio97401.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97401_PlaylistManager.class);
        Playlist expandablePlaylist = new Playlist.PlaylistBuilder(this)
        .setFolder("Radio97401/radio_playlist_464585_378700_97401")
        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
        .setShuffleMode(getShuffleMode())
        .setRepeatMode(Playlist.RepeatMode.OFF)
        .setOwner(this.getClass().getName())
        .build();
        if (expandablePlaylist != null) {
            Radio97401_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97401_track_files);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97401_track_titles);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97401_track_descriptions);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97401_track_types);
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97401_playlist.json");
            expandIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // display progress
            showProgress();
        } else {
            // Without a playlist to expand, the list is refreshed with whatever playlist the
            // activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    private void updateList(ListView listView) {
        if (listView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the list
            // widget keeps its adapter instance.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97401));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore top item
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first visible row and its pixel offset saved by savePlaybackState,
                // both defaulting to 0 (top of the list). For example, index 12 and top -30 put
                // row 12 at the top, scrolled 30 pixels up.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            if (firstResume && playlist != null && audioService != null) {
                boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped OR (paused AND different playlist). For example, a service
                // paused on this same playlist keeps its place, while a stopped one starts at
                // track 0.
                if (audioService.isStopped() || audioService.isPaused() && !is_same_playlist) {
                    // start playing first track
                    playTrackAt(0);
                }
                firstResume = false;
            }
        }
    }

    /** Carries the current track and player state of the service playlist over to a new playlist and hands it to the service */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The shuffle seed is reset before comparing playlists.
                Playlist.resetSeed();
                // When the service already holds the activity's current playlist, only the
                // playback state is carried over. Otherwise a different playlist returns early
                // without replacing the service's list, and the same one has its current index
                // carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the new playlist is searched for that item,
                    // first by item and then by URI. For example, if the playing item is at 3 in
                    // the old list and 5 in the new one, the search gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Reached also when the service has no playlist yet, in which case the new playlist is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }
    
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set on the activity's playlist before it is handed to the service, so
            // the service starts from the chosen row.
            playlist.setCurrentIndex(position);
        }
        // The row's item comes from the adapter; nothing is sent when the item is null or the
        // service is not yet bound, although the playlist index is already moved.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null && audioService != null) {
            // use playlist instead of audio item
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            // Autoplay is switched off so only the explicit play intent below starts playback,
            // with the row index as extra.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi read the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                // If the service was unbound, binding with the play intent leads to
                // onServiceConnected, which refreshes the UI; otherwise the refresh happens now.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi(); // update ui
            }
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        // Adapter positions are shifted by listOffset to get playlist indexes; negative results
        // are ignored.
        int index = listOffset + position;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(l, view, position, id);
    }
    
    /** Shuffle/Repeat */
    
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        // Applies the mode to the service and the activity playlist, then stores its name under
        // REPEAT_MODE in a private preferences file shared with getRepeatMode. commit writes
        // synchronously, so a loaded playlist read right after sees the new value.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        // Callers pass null or an empty string to change the mode silently, as the options menu
        // does.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        // The service may hold a separate playlist object, so both are updated; the name is stored
        // under PLAYLIST_MODE, which getShuffleMode gives precedence to.
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setShuffleMode(shuffleMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // A stored name wins. Without one, the mode comes from the activity playlist, then the
        // service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is
        // not a ShuffleMode name.
        String storedMode = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            // use existing mode
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // use default shuffle mode
            }
        }
        return shuffleMode;
    }
    
    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
    /** Options menu */
    
    private void savePlaybackState() {
        // save top item
        int index;
        int top;
        // The first visible position plus the top pixel offset of its row view describe the scroll
        // position exactly; an empty list gives offset 0.
        View v = getListView().getChildAt(0);
        index = getListView().getFirstVisiblePosition();
        top = v == null ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Player state and current index are written only when a playlist exists; the
                // commit happens either way.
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
        // add optional share menu item
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // add other fixed options
        inflater.inflate(R.menu.default_options_menu, menu);
        // add default actions if they're actually needed
        if (needRefreshAction) {
            // The refresh item is kept only for an expandable playlist. A spinner requested before
            // the menu existed is applied now, because only now is there an item to hold it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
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
        // Items not handled here fall through to ThemeHelper and then to the superclass.
        boolean handled = true;
        
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                // Stop is sent as an intent to the service class, not as a direct call.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
            
        case R.id.refresh:
            // The scroll position is saved first because expansion replaces the list contents and
            // updateList restores the position from preferences.
            savePlaybackState();
            expandPlaylist();
            break;
            
        case R.id.share:
            startActivity(createShareIntent());
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Shuffle changes return unhandled so the theme helper and superclass still see the
            // item.
            handled = false;
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
            
        case R.id.repeat_mode_off:
            // Repeat changes are applied only when a playlist exists; otherwise the item falls
            // through to the theme helper and superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
            
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService audioService = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        default:
            handled = false;
        }
        if (!handled) {
            if (ThemeHelper.handleOptionsItem(this, item)) { // switch theme 
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    private boolean isServicePlayingPlaylist() {
        // True only while the bound service holds a playlist that isSamePlaylist reports as this
        // activity's. Most UI updates, the receiver and prev/next routing depend on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Context (hold-click) menu */
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // get position
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The item id of each added entry is the raw adapter position and the group id selects the
        // action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected
        // adds listOffset back.
        int position = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Track info is offered only when the row has an item; otherwise the header falls back
            // to a generic title.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        
            // set ringtone is not available on devices without telephony
            if (ringtoneEnabled && hasTelephony()) {
                // A ringtone is offered only on devices with a phone radio, as reported by
                // hasTelephony.
                menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            // notification sound
            if (notificationSoundEnabled) {
                menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            // alarm sound
            if (alarmSoundEnabled) {
                menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // share
            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        // An item id of -1 carries no row position and goes straight to the superclass.
        if (itemId != -1) {
            int selectedItem = listOffset + itemId;
            switch (item.getGroupId()) {
            case 6:
                // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedItem);
                    if (track != null) {
                        // Both branches only record the item and open the progress dialog;
                        // onPrepareDialog chooses the metadata or track-info task from the item
                        // type.
                        if (track.getType().isLiveStream()) {
                            currentAudioItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            // MetadataTask starts from onPrepareDialog
                        } else {
                            currentAudioItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            // TrackInfoTask starts from onPrepareDialog
                        }
                    }
                }
                break;
                
            case 1:
                // Each sound action is still guarded by its flag, so an entry left from an earlier
                // menu does nothing once disabled.
                if (ringtoneEnabled) {
                    setRingtoneFromTrack(selectedItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (notificationSoundEnabled) {
                    setRingtoneFromTrack(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (alarmSoundEnabled) {
                    setRingtoneFromTrack(selectedItem, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            case 4: {
                // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // describeItem returns the listening_to text even for an item without
                            // title or URI, so this fallback to the app name applies only when
                            // that string resource itself formats to nothing.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            
            case 14: // simply play from...
                // Groups 14 and 15 both just play the selected row.
                playTrackAt(selectedItem);
                break;
                
            case 15:
                playTrackAt(selectedItem);
                break;
                
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedItem);
                    if (track != null) {
                        // Only cacheable items that are not live streams are downloaded. A bound
                        // cache service is called directly; otherwise the service is started with
                        // a DOWNLOAD intent whose AUTOPLAY extra matches the direct call's play
                        // flag.
                        if (track.isCacheable() && !track.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(track.getUri(), false, true); // download and play
                            } else {
                                Intent startIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
                                startIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
                
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedItem);
                    if (track != null) {
                        if (track.isCacheable() && !track.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(track.getUri(), false, false); // download only
                            } else {
                                Intent startIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
                                startIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
                
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(selectedItem);
                    if (track != null) {
                        cacheService.cancelDownload(track.getUri());
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the row is the current index of the playlist the
                    // service is playing, after syncing the playlist and turning autoplay off.
                    boolean is_current_index = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                    if (is_current_index) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Radio97401.this, audioService.getClass()));
                    }
                }
                break;
                
            case 17:
                if (audioService != null && playlist != null) {
                    boolean is_current_index = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                    if (is_current_index) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio97401.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh;
                    // For the service's current track, the position is reset and the cached byte
                    // count zeroed. For any other row only the byte count is zeroed, and only when
                    // the cache service is bound; the rows are redrawn whenever something changed.
                    boolean is_current_index = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem);
                    if (is_current_index) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false); // don't start playing
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(selectedItem), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) { // not in current list or not current index
                        cacheService.setBytes(playlist.getUri(selectedItem), 0);
                        refresh = true;
                    } else {
                        refresh = false;
                    }
                    if (refresh) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(selectedItem);
                    if (track != null) {
                        // Delete uses the bound cache service or, when unbound, starts it with a
                        // DELETE intent carrying the item URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(track.getUri());
                        } else {
                            Intent startIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
                            startService(startIntent);
                        }
                    }
                }
                break;
                
            default:
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /** Dialogs */
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;
            
        case DIALOG_TRACK_INFO: {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag stops a restore from reopening the dialog.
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
        }
            
        case DIALOG_TRACK_INFO_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancel stops the lookup, clears the item and removes the dialog so the next
                    // showDialog recreates it; nothing is cleared when no task was recorded.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        currentAudioItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
            
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the info dialog always shows the latest trackInfo fields.
        if (id == DIALOG_TRACK_INFO) {
            // get track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty or null title is replaced by the no-title text, so the title
                    // section is never hidden.
                    if (title != null && title.length() > 0) {
                        titleTextView.setText(title);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                // The artist, album, year, shoutcast and description sections each follow one
                // rule: a non-empty value shows its heading, divider and text, and an empty or
                // null value hides all three.
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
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
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(album);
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
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(year);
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
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(shoutcast);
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
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(description);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // scroll to previous position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // only the description branch restores the offset.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else { // hide view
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog is what starts the lookup, so showDialog must be
            // called after currentAudioItem is set.
            final AudioItem item = currentAudioItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    currentAudioItem = item;
                    // stream
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        // Each lookup listener removes the progress dialog, fills the trackInfo
                        // fields, resets the scroll to 0, marks the info as showing and opens the
                        // info dialog.
                        public void onMetadata(ShoutcastInfo metadata) {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            currentAudioItem = null;
                            // A null or empty result keeps only the station title and hides the
                            // shoutcast section.
                            if (metadata != null && metadata != ShoutcastInfo.empty()) {
                                String lineEnding = System.getProperty("line.separator");
                                // track info
                                if (metadata.getSongTitle().length() > 0) {
                                    // The song title goes two line breaks below the station title;
                                    // for example "Station" and "Song" give "Station", a blank
                                    // line, then "Song".
                                    trackInfoTitle = item.getTitle() + lineEnding + lineEnding + metadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }
                                // shoutcast info
                                trackInfoShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding
                                        + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineEnding
                                        + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + lineEnding
                                        + getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + lineEnding
                                        + getString(R.string.metadata_bitrate, metadata.getBitrate());
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }
                            // Streams have no artist, album or year, so those sections are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription(); 
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    MetadataTask task = new MetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    currentAudioItem = item;
                    // item is local
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            currentAudioItem = null;
                            trackInfoTitle = item.getTitle();
                            // A null result hides artist, album and year but still shows the title
                            // and description.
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
                            String uri = item.getUri();
                            // Asset paths are relative to the playlist folder, or to the fixed
                            // radio folder when there is no playlist; an empty folder leaves the
                            // URI unchanged.
                            String folder = playlist != null ? playlist.getFolder() : "Radio97401/radio_playlist_464585_378700_97401";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(uri);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            currentAudioItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        currentAudioItem = null;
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
                        // Items that are neither streams nor assets are read through their URI by
                        // the remote task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // dismiss the progress dialog
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Radio97401.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        // A missing telephony service counts as having telephony; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFromTrack(int positionInt, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, telephony for the ringtone type. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(positionInt) ? playlist.getItem(positionInt) : null;
                if (audioItem != null) {
                    if (!audioItem.getType().isLiveStream()) { 
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, its folder and the sound type; its
                            // outcome comes back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else { // wifi device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else { 
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String ringtoneTypeName(int type) {
        String typeName;
        // Only alarm, notification and ringtone types have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private Intent createShareIntent() {
        String text = "";
        // While the service is active, the text is "listening to" the now-playing text, unless
        // that is the no_track text, followed by the item URI when it is shareable. Otherwise the
        // activity playlist's current item is described.
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = describeItem(audioItem);
            }
        }
        // With nothing to share, the text names the app instead.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return shareIntent;
    }
    
    /**
     * Builds "Title (Artist, Album, Year) URI", leaving out missing parts and the brackets when
     * all three are missing. For example, title "Morning", artist "A" and year "1999" with no
     * album give "Morning (A, 1999)". A titleless item is described by its URI alone.
     */
    private String describeItem(AudioItem audioItem) {
        String itemDescription = "";
        if (audioItem != null) {
            String trackTitle = audioItem.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                itemDescription = trackTitle;
                String trackArtist = audioItem.getArtist();
                String trackAlbum = audioItem.getAlbum();
                String trackYear = audioItem.getYear();
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";
                    if (hasArtist) {
                        itemDescription += trackArtist;
                        if (hasAlbum) {
                            itemDescription += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            itemDescription += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        itemDescription += trackAlbum;
                        if (hasYear) {
                            itemDescription += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        itemDescription += trackYear;
                    }
                    itemDescription += ")";
                }
                // The URI is appended only for items whose URI is shareable.
                if (audioItem.hasShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += audioItem.getUri();
                }
            } else {
                String trackUri = audioItem.getUri();
                if (trackUri != null && trackUri.length() > 0) {
                    itemDescription = audioItem.getUri();
                }
            }
        }
        // The description is always wrapped in the listening_to text, even when it is empty.
        return getString(R.string.listening_to, itemDescription);
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the activity playlist and starts from its current index, or
                    // from 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistPosition = 0;
                    if (playlist != null) {
                        playlistPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlistPosition);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Radio97401.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio97401.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise only
                // the activity playlist's index moves and the rows are redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio97401.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous(); // from Activity
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio97401.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Radio97401.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL); // from Activity
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio97401.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE with a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
                // the saved mode.
                Playlist.RepeatMode mode = getRepeatMode();
                // toggle repeat mode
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
    
    /** UI */
    private void showProgress() {
        // Without a refresh item the request is remembered, and onCreateOptionsMenu applies it
        // once the menu exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also cancels a deferred request, so a later menu creation does not show the spinner.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Refreshes the controls only while bound and only when the service is playing this
        // activity's playlist.
        if (audioService != null) {
            if (isServicePlayingPlaylist()) {
                if (audioService.isActive()) {
                    // The title is re-read only after the cached view was nulled by onStop or
                    // playTrackAt, so broadcast updates are not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means none is known and shows as "0:00".
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Starts the once-a-second updater only while playing, replacing one
                        // already pending. The updater reschedules itself only while playback
                        // continues.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                // Buttons are refreshed whether or not the service is active.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /** Progress updater */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // With a seek bar, both bar and time text are updated and the next run is posted
                // on the bar; without one, only the text is updated and the run is posted on the
                // time view. Rescheduling stops once playback stops.
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                }   else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /** Load playlist */
    private void loadPlaylist(long maxAgeMsecs) {
        // Asks the manager for the saved playlist file, no older than maxAgeMsecs; the result
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.selrinex.Radio97401.PlaylistManager.action.LOAD", null, this, Radio97401_PlaylistManager.class);
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97401_playlist.json");
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(loadIntent);
    }

    /** Save playlist */
    private void savePlaylist() {
        Intent loadIntent = new Intent("com.selrinex.Radio97401.PlaylistManager.action.SAVE", null, this, Radio97401_PlaylistManager.class);
        loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97401_playlist.json");
        // The playlist is published through the manager's static setter before the save intent
        // starts; the PLAYLIST_SAVED reply is ignored.
        Radio97401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause is shown only while playing this
        // activity's playlist.
        boolean showPauseButton = playing && isServicePlayingPlaylist();
        // show/hide buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /** Receivers */
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded playlists follow the same path: read the saved repeat and
            // shuffle modes, adopt the manager's playlist, sync it into the service, refresh the
            // list and push the playlist to the service when allowed.
            if ("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isNewPlaylistValid = true;
                // Reads as service missing OR (service playlist present AND not this one). It is
                // checked before the activity's playlist is replaced, so a service playing another
                // playlist is not switched over. Because a null service makes this false,
                // audioService is non-null whenever the later push runs.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isNewPlaylistValid = false;
                }
                // Repeat is read back from the saved setting on a loaded playlist, as the toggle
                // stores it. Shuffle is reapplied from getShuffleMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97401_PlaylistManager.getCurrentPlaylist(); 
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // correctly configure playlist
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    // update ui
                    updateList(getListView());
                    // save
                    savePlaylist();
                    if (isNewPlaylistValid) {
                        audioService.setPlaylist(playlist); 
                        audioService.syncPlaylist();
                    }
                    // check for audio service activity
                    updatePlaybackUi();
                    // A service paused on the new playlist resumes the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist leads straight to an expansion.
                expandPlaylist();
            } else if ("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isNewPlaylistValid = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isNewPlaylistValid = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio97401_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // correctly configure playlist
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    // update ui
                    updateList(getListView());
                    if (isNewPlaylistValid) {
                        audioService.setPlaylist(playlist); 
                        audioService.syncPlaylist();
                    }
                }
                // hide refresh animation
                Radio97401.this.hideProgress();
            } else if ("com.selrinex.Radio97401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do when saved
            } else if ("com.selrinex.Radio97401.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error changes the UI, by hiding the spinner; valueOf
                    // throws if the status text names no PlaylistStatus.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status); 
                    switch (statusCode) {
                    case ERROR_EXPANDING:
                        // hide refresh animation
                        Radio97401.this.hideProgress();
                        break;
                        
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97401 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Reconciles the cache entries of each playlist item with the cache settings and the current
     * playback in the background, and redraws the rows only if an entry changed. The activity
     * field must be set before execute, since doInBackground reads everything through it.
     */
    final class CacheRefreshTask extends AsyncTask<Object, String, Boolean> {
        Radio97401 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean preCache = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playerHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this playlist, the empty item is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playerHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            boolean currentItemIsSame = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.isComplete()) {
                                    // unpin the item unless caching is on and its file exists
                                    if (!useCache || !(activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                        activity.cacheService.setSaved(uri, false);
                                        refresh = true;
                                    }
                                }
                                CacheItem.CacheState state = item.getState();
                                // With auto-download on, queued entries for cacheable non-stream
                                // items are downloaded without playing.
                                if (preCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.getUri(), false, false); // don't play if paused
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // stop items that are no longer the current one
                                    if (!(playerHasPlaylist && currentItemIsSame)) {
                                    	activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                } 
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; any other state leaves it unchanged.
                            if (playerHasPlaylist && currentItemIsSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                    	activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                    	activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                	activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else { 
                    // Without a bound audio service only the unpinning rule applies.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.isComplete()) {
                                    // unpin the item unless caching is on and its file exists
                                    if (!useCache || !(activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                                    	activity.cacheService.setSaved(uri, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
            
        }
        
        @Override
        protected void onPostExecute(Boolean refresh) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled()) {
                if (refresh) {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /** Audio Service */
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the service object is stored before
            // any UI refresh reads it.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            updatePlaybackUi();
            // blink the time while paused
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // copy audio service playlist to activity
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that matches the activity's is adopted as the
                    // same object, so later changes are shared. An empty or missing one is filled
                    // from the activity; a non-matching one is left alone.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist; // just assign non-empty list to activity
                        audioService.syncPlaylist();
                        // Autoplay is switched off in both cases so binding alone never starts
                        // playback.
                        audioService.setAutoPlay(false); // don't start playing
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist); // copy activity playlist to empty audio service playlist
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false); // don't start playing
                }
                // On a fresh launch track 0 is started once after binding if the service is
                // stopped, or paused on another playlist, and the flag is cleared.
                if (firstResume) {
                    boolean is_same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !is_same_playlist) {
                        playTrackAt(0);
                    }
                    firstResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the stored service reference is kept.
            serviceBound = false;
        }
    };

    /** Audio cache service */

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;
            // Once connected, the cache service is asked for the cache data file by name.
            cacheService.requestItem("Radio97401_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache refresh reference is dropped along with the connection.
            cacheUpdater = null;
        }
    };
    
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time text by the current phase and then flips it;
            // nothing happens without a time view.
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

    private void stopBlinking() {
        // Stopping also makes the time visible again, so a stop during the hidden phase leaves it
        // shown.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback does not change this screen.
            if (isServicePlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no PlaybackState.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                    // Preparing shows the pause button before playback starts and resets the bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                        
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked to clear a preparing status, unless it
                        // already shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) { 
                                setTrackTitle(""); // clear "Preparing..." status
                            }
                        }
                        break;
                        
                    case Playing:
                        // Playing goes through updatePlaybackUi so the once-a-second time updater
                        // restarts.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                        
                    default:
                        break;
                    }
                    // update list
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar == null) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        // The position comes from the SEEK_POSITION extra, defaulting to 0, and is
                        // shown on the bar when one exists and always as text.
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track text. While the service is stopped, new text
                    // is blanked unless the title already shows no_track, so a late preparing
                    // message does not linger.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) { 
                                    text = ""; // clear "Preparing..." status
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do on track change
                } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    // Errors without a message leave the title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /** UI updaters */

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so rapid toggles replace its text instead of queueing several
            // toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
    
    private Toast statusToast = null;
    
    private void setTimeText(String text) {
        // The time view is looked up once and cached; missing views make the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is saved and restored even when no
        // title view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
