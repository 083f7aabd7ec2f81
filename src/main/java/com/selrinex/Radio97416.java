/*
 * Lists a playlist of audio tracks or streams and drives playback through a bound AudioService,
 * keeping the play and pause buttons, track title, elapsed time and seek bar in step with the
 * service's broadcasts. When the playlist is expandable, loading, expanding and saving go to
 * Radio97416_PlaylistManager as service intents, and its broadcasts swap the result into the list
 * and the service. Shuffle and repeat modes persist in the com.selrinex.AudioActivity preferences,
 * and the list scroll position in the activity's own preferences. onStart binds the service and
 * registers the receivers and onStop undoes both, so broadcast-driven updates happen only while
 * the activity is started.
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
 * The list activity behind the radio playlist screen; it is also the click listener for the
 * control buttons, so onClick dispatches on the view id rather than on separate listener objects.
 */
@SuppressWarnings("AccessOfSystemProperties")
//region Main Class
public class Radio97416 extends SherlockListActivity implements View.OnClickListener {

    //region Private Fields

    private static boolean enabled = true;

    /**
     * Shared by every instance because it is static; onCreate passes what it resolves for the
     * "list" screen to ThemeHelper.setupActionBar.
     */
    private static ThemeHelper.ThemeResolver themer = new ThemeHelper.ThemeResolver();

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it once and onStart and the
     * share fallbacks reuse it.
     */
    int themeId = -1;

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null, so a second onStart registers a fresh one.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels any task held here and clears the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog and kept so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; saved with the instance state, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; for artist, album, year, shoutcast and
     * description a null or empty value hides that section's heading, line and text, while an
     * empty title shows a no-title message.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown, cleared when the
     * result arrives or the fetch is cancelled, and saved under GettingTrackInfo so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch now running for the track info dialog; the progress dialog's cancel listener and
     * onDestroy cancel it, and each result callback clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the playlist comes from Radio97416_PlaylistManager rather than straight from the
     * resource arrays; it decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * True only for a launch without saved state. Whichever of refreshList and the service
     * connection first sees both a playlist and a service may start track 0, and then clears it so
     * playback is not started twice.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    /**
     * Scroll state of the list taken from the saved instance state; onResume applies it once and
     * then drops it.
     */
    private Parcelable listViewState;

    /**
     * The refresh action item, or null before the menu exists or when the refresh item was
     * removed; showRefreshing and hideRefreshing swap its action view.
     */
    private MenuItem refreshMenuItem;
   
    /**
     * Records a request to show the refresh spinner made before refreshMenuItem existed;
     * onCreateOptionsMenu shows the spinner when it finds this set, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible; the dialog's OK button and cancel clear
     * it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Added to a list position to get the playlist index in item clicks and in both context menu
     * callbacks.
     */
    private int listOffset;

    /**
     * The playlist behind the list; manager broadcasts replace it, and the service connection
     * replaces it with the service's own playlist when the two match.
     */
    private Playlist playlist;

    private CacheLoadTask cacheConnection;

    /**
     * The control views are looked up lazily by setTimeText, setTrackTitle and the receivers;
     * onStop nulls trackTitleView and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageView albumArtView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the service connects and nulled in onDestroy; most playback paths check it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection once the cache service connects; the cache actions use it
     * directly when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered, between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reused for every showToast call, so a new message replaces the text of the one showing
     * instead of queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so a bind already in flight is not
     * repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification sound, alarm sound and share entries of the
     * context menu and their handlers; ringtone also needs telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When set, the share menu item gets a ShareActionProvider with a prepared intent; otherwise
     * the item is removed from the options menu.
     */
    private boolean shareProviderEnabled = false;
    /**
     * Flipped on each blinkTimer tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog results so they run after the current dialog preparation has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    //endregion

    //region Initialization

    /**
     * Called when the activity is first created.
     */
    
    //region onCreate - Main Entry Point
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base SherlockListActivity must be created before setContentView and the action bar
        // calls below.
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        // The control bar is inflated from a ViewStub as radio_controls; NO_ID keeps the inflated
        // root's own id. The stub is null when the layout has no stub with that id, and then no
        // controls are inflated here.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)inflatedView.findViewById(R.id.track_title);
                if (titleView != null) {
                    // ColorParser.parse can throw IllegalArgumentException; catching it leaves the
                    // title with the layout's own color.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) { }
                }
            }
        }

        // Only play, pause and stop are wired here; each is looked up only when not yet cached,
        // and a missing button is skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The theme id is read once per instance, so onStart and the share text reuse the same
        // value.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, themer.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        // Long-pressing a row opens onCreateContextMenu with that row's position.
        ListView list = getListView();
        registerForContextMenu(list);

        // Set when a track info fetch was under way at save time; it makes the playlist load below
        // pass a max age of 0 instead of one day.
        boolean needTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState; on a fresh launch the
        // bundle is null and the fields keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the saved text puts the last title back on screen right away, before the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch with no saved state may start playing track 0 by itself.
        initialLoad = savedInstanceState == null;

        // When the manager is not already loading or expanding, the playlist is set up now;
        // otherwise a request is already in flight and its broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Radio97416_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio97416_track_types,
                R.array.Radio97416_track_files);
            // An expandable playlist is loaded from its saved JSON file with a max age of 1000 *
            // 60 * 60 * 24 = 86,400,000 ms, one day; if the saved copy is not loaded the manager's
            // PLAYLIST_NOT_LOADED broadcast triggers expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                long interval = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || needTrackInfo) {
                    interval = 0;
                }
                loadPlaylist(interval);
            } else {
                // A playlist that does not need expanding is built here from the resource arrays,
                // with automatic loading, the stored shuffle mode and repeat off.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setFolder("Radio97416/radio_playlist_464585_378700_97416")
                    .setResources(
                        this,
                        R.array.Radio97416_track_files,
                        R.array.Radio97416_track_titles,
                        R.array.Radio97416_track_descriptions,
                        R.array.Radio97416_track_types)
                    .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();

                // Installs the adapter, restores the scroll position and may start track 0 if the
                // service is already connected.
                refreshList(list);
            }
        } else {
            // With the manager busy, a fresh launch still works out expandability so the refresh
            // action is offered; after recreation both flags were already restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio97416_track_types,
                    R.array.Radio97416_track_files);
                needRefreshAction =  playlistExpandable;
            }

            // The spinner may only be recorded in startProgressWhenReady here, since the options
            // menu is usually not created yet.
            if (Radio97416_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // getDefaultDisplay can return null, in which case lastRotation keeps -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display dispObj = wm.getDefaultDisplay();
        if (dispObj != null) {
            lastRotation = dispObj.getRotation();
        }
    }
    //endregion

    //region onStart - Service Binding and Receiver Registration
    @Override
    protected void onStart() {

        super.onStart();

        LifecycleHelper.onStart(this);

        // The action bar theme is applied again on each start, not only at creation.
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayMode(this);

        // Binding is skipped while a bind is connected or pending. BIND_AUTO_CREATE creates the
        // service if it is not running, and audioServiceConnection finishes the setup when it
        // connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.selrinex.audio.action.START",
                null,
                this,
                AudioService.class);

            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which is the case
        // after every onStop, so registration and unregistration stay paired.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97416.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from audioService when a reference remains from an earlier
        // connection; before the first connection it has no effect, and the connection callback
        // calls it again.
        updateNowPlaying();
    }
    //endregion

    //region onRestart
    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
        // expansion and a SAVED status reloads the saved file with the same one-day max age used
        // in onCreate.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio97416_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long interval = 1000 * 60 * 60 * 24;
                loadPlaylist(interval);
            }
        }
    }
    //endregion

    //region onResume
    @Override
    protected void onResume() {

        super.onResume();

        // The saved list state is applied once and cleared, so a later resume does not jump the
        // list back.
        if (listViewState != null) {
            getListView().onRestoreInstanceState(listViewState);
            listViewState = null;
        }

        LifecycleHelper.onResume(this);
    }
    //endregion

    //region onBackPressed
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    //endregion

    //region onPause
    @Override
    protected void onPause() {

        // The scroll position is written on every pause so refreshList can put the list back where
        // it was.
        LifecycleHelper.onPause(this);

        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }
    //endregion

    //region onUserLeaveHint
    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
    //endregion

    //region onStop - Receiver Unregistration and Service Unbinding
    @Override
    protected void onStop() {
        
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so a second request does not overlap one in progress.
        if (playlistExpandable && !Radio97416_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding only happens for a connected service; both flags are cleared so the next
        // onStart binds again.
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // updateNowPlaying starts the progressUpdater again on the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing these makes the next lookups go back to the layout, and a null trackTitleView
        // also lets updateNowPlaying set the title again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and any deferred spinner request, since a later broadcast may not
        // arrive while stopped.
        hideRefreshing();

        LifecycleHelper.onStop(this);
    }
    //endregion

    //region onDestroy
    @Override
    protected void onDestroy() {

        // LifecycleHelper is told before the superclass finishes destruction.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService service = audioService;

        // A running track info fetch is cancelled so its listener does not show dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        // Stops the time view blinking so the timer does not keep driving a view of a destroyed
        // activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping the album art drawables and the view reference releases the images with the
        // activity.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
    //endregion

    //region onRetainNonConfigurationInstance
    @Override
    public Object onRetainNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }
    //endregion

    //region onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        
        super.onSaveInstanceState(savedInstanceState);

        // The list state is kept in the field as well as the bundle, so onResume can reapply it if
        // the activity is resumed again without being recreated.
        listViewState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listViewState);

        // The pending item is written only when a fetch is under way; otherwise onCreate reads
        // null and does not mark track info as needed.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from the live view while the dialog shows; otherwise the
        // last stored value is written by the bundle restore path only.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    //endregion

    //region onRestoreInstanceState
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, so the state stored here is what onResume
        // applies to the list.
        listViewState = savedInstanceState.getParcelable("listState");
    }
    //endregion

    //endregion

    //region Private Helpers

    //region expandPlaylist
    private void expandPlaylist() {

        // The expand request carries the resource ids of the track arrays, the JSON file name, and
        // a flag asking the manager to save after expanding, so PLAYLIST_EXPANDED does not need a
        // separate save.
        Intent expand = new Intent(
            "com.selrinex.Radio97416.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Radio97416_PlaylistManager.class);

        // An empty playlist with the folder, modes and owner is handed to the manager through
        // setCurrentPlaylist as the target of the expansion; the result comes back via
        // PLAYLIST_EXPANDED and getCurrentPlaylist.
        Playlist p = new Playlist.PlaylistBuilder(this)
            .setFolder("Radio97416/radio_playlist_464585_378700_97416")
            .setLoadMode(Playlist.LoadMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();

        if (p != null) {
            Radio97416_PlaylistManager.setCurrentPlaylist(p);

            expand.putExtra(
                "com.selrinex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio97416_track_files);
            expand.putExtra(
                "com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio97416_track_titles);
            expand.putExtra(
                "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio97416_track_descriptions);
            expand.putExtra(
                "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio97416_track_types);
            expand.putExtra(
                "com.selrinex.PlaylistManager.extra.FILENAME",
                "Radio97416_playlist.json");
            expand.putExtra(
                "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

            // The spinner starts with the request and is hidden on PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            startService(expand);
            showRefreshing();
        } else { 
            // If no target playlist could be built, the user is told and the list is redrawn with
            // the playlist it already has.
            Toast.makeText(
                this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show(); 
            refreshList(getListView());
        }
    }
    //endregion

    //region refreshList
    private void refreshList(ListView list) {

        // The adapter is created on the first call and afterwards only given the new playlist, so
        // the ListView keeps its adapter across reloads.
        if (list != null) {

            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                    this,
                    playlist,
                    R.layout.audio_list_row_radio97416));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the row index and pixel offset written by saveListPosition; with nothing
            // stored both default to 0, the top of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // On a fresh launch, track 0 starts if the service is stopped, or paused on a
            // different playlist; a service paused on this same playlist is left paused. Either
            // way initialLoad is cleared so this happens once.
            if (initialLoad && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }
    //endregion

    //region playTrack
    private void playTrack(int index) {

        // The playlist's current index is set before the service receives the playlist, so
        // syncPlaylist sees the chosen track. The item comes from the adapter, so the index must
        // be one the adapter holds.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = (AudioItem)getListAdapter().getItem(index);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            // Auto-play is switched off and the explicit play intent with TRACK_INDEX starts the
            // chosen track.
            audioService.setAutoPlay(false);

            Intent playTrack = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            playTrack.putExtra("com.selrinex.extra.TRACK_INDEX", index);

            startService(playTrack);

            // Clearing the cached title view lets updateNowPlaying write the new track's title.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and the connection
            // callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrack, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }
    //endregion

    //region onListItemClick
    @Override
    protected void onListItemClick(ListView list, View view, int listIndex, long id) {

        // The list position is shifted by listOffset to become a playlist index, and negative
        // results are ignored.
        int index = listOffset + listIndex;
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(list, view, listIndex, id);
    }
    //endregion

    //region setRepeatMode
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode goes to the service and the local playlist, which may be different objects,
        // then is stored under REPEAT_MODE as the enum name that getRepeatMode reads back with
        // valueOf.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message applies the mode silently; the options menu passes null, the
        // repeat indicator passes text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which can be a
     * different object, then stores it under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.setShuffleMode(mode);
        }

        SharedPreferences prefs = this.getSharedPreferences(
            "com.selrinex.AudioActivity",
            Context.MODE_PRIVATE);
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
    //endregion

    //region getShuffleMode
    private Playlist.ShuffleMode getShuffleMode() {

        // A stored name wins; without one, the mode comes from the local playlist, then the
        // service, and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (name != null) {
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
    //endregion

    //region getRepeatMode
    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    //endregion

    //region saveListPosition
    private void saveListPosition() {

        // The position is the first visible row plus the top of its view in pixels, negative when
        // the row is partly scrolled off; for example row 5 with 12 pixels hidden saves index 5
        // and top -12, which setSelectionFromTop restores.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // With a playlist, its player state name and current index are stored beside the
                // scroll position.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
    //endregion

    //region syncServicePlaylist
    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Nothing happens without a service or a new playlist; when the service has no playlist
        // yet the new one is handed over without any index mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetSeed();
                // When the service is already on the activity's old playlist the index is not
                // remapped and only the playback state is copied; when it is on an unrelated
                // playlist the method returns and leaves the service alone.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept unless it is -1 or no longer points at
                    // the service's current item; then the current item is searched in the new
                    // playlist, first as an item and then by URI. For example, a track moved from
                    // index 3 to 7 by a reload is found at 7.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still not valid for the new playlist, such as -1, leaves
                    // the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }
    //endregion

    //region cacheFileExists
    private boolean cacheFileExists(String uri) {
        // True only when the cache service is connected, the URI is non-empty, and the file at the
        // path the cache service gives for it exists.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }
    //endregion

    //endregion

    //region Options Menu Methods

    //region onCreateOptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share provider enabled, the share item gets a history file and a prepared
        // intent; otherwise the item is taken out of the menu.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is appended after the radio menu, so its refresh item can be found or
        // removed below.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Keeping refreshMenuItem lets showRefreshing swap in a spinner; a spinner requested
        // before the menu existed is shown now.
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
    //endregion

    //region onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    //region onOptionsItemSelected
    @Override
    @SuppressWarnings({"unused"})
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelected = false;

        switch (item.getItemId()) {

            // Stop is sent as an intent to the service class, so it works only once audioService
            // is connected.
            case R.id.stop:
                if (audioService != null) {

                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                itemSelected = true;
                break;


            // The scroll position is saved before expanding so the reloaded list can return to it
            // in refreshList.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                itemSelected = true;
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                itemSelected = true;
                break;

            // The shuffle cases leave itemSelected false, so the item is still offered to
            // ThemeHelper.handleOptionsItem and then the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to ThemeHelper and the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
        }

        // Items not handled above get a chance in ThemeHelper before the superclass.
        if (itemSelected || ThemeHelper.handleOptionsItem(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //endregion

    //region Context Menu Methods

    //region isPlayingPlaylist
    private boolean isPlayingPlaylist() {

        // True when the service is connected and playing from the same playlist as this list; most
        // control updates and broadcasts are ignored when it is false.
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    //endregion

    //region onCreateContextMenu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);

        // The item id of each added entry is the list position and the group id selects the
        // action; onContextItemSelected adds listOffset again to get the playlist index.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        // No entries are added for an index outside the playlist, so the menu then shows nothing
        // for that row.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // The track info entry is added only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a telephony radio, since a device without
            // one has no ringtone to set.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }

        }
    }
    //endregion

    //region onContextItemSelected
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        // Entries whose item id is -1 go straight to the superclass; others are dispatched on
        // their group id.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean itemSelected = false;

            int index = listOffset + item.getItemId();
            switch (item.getGroupId()) {

                // Group 6 stores the item and shows dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean live = audioItem.getType().isLiveStream();

                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    itemSelected = true;
                    break;

                // Groups 1, 2 and 3 set the track as ringtone, notification sound or alarm sound
                // when that feature flag is on, and count as handled either way.
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    itemSelected = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    itemSelected = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    itemSelected = true;
                    break;

                // Group 4 shares a text built from the item; if describeItem returns an empty
                // string, a message naming the app is used instead.
                case 4:
                    if (shareEnabled) {

                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(
                                        R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    itemSelected = true;
                    break;

                // Group 11 downloads the item into the cache with auto-play on, group 12 the same
                // with auto-play off; cacheable non-live items only. The bound cache service is
                // called directly when present, otherwise a DOWNLOAD intent is sent to it.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.selrinex.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.selrinex.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;

                // Group 13 cancels a download, but only through a connected cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    itemSelected = true;
                    break;

                // Groups 14 and 15 both start the track at that index through playTrack.
                case 14:
                    playTrack(index);
                    itemSelected = true;
                    break;

                case 15:
                    playTrack(index);
                    itemSelected = true;
                    break;

                // Groups 16 and 17 pause or stop only when the service is on this playlist and the
                // entry is its current track; any other track is left alone.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    itemSelected = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    itemSelected = true;
                    break;

                // Group 18 rewinds: for the current track of the playing playlist the service
                // position is reset, and in both branches the cached byte count is set to 0; the
                // list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else {

                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(index), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemSelected = true;
                    break;

                // Group 19 deletes the cached copy, through the cache service when connected and
                // otherwise with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.selrinex.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;
            }

            if (itemSelected) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }
    //endregion

    //endregion

    //region Dialog Methods

    //region onCreateDialog
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialogId) {

        // Dialog 0 comes from DialogFactory, 2 is the track info view and 3 the progress dialog
        // that starts a fetch; other ids go to the superclass.
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        LayoutInflater inflater = null;

        switch (dialogId) {

            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time dialog 2 is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and cancelling clear showingTrackInfo, so a
                            // recreated activity does not treat the dialog as still open.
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
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running fetch and removes dialog 3 so the next request
                // builds a fresh one; when no task is held the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }
    //endregion

    //region onPrepareDialog
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        // showDialog calls this on every show, so dialog 2 is refilled from the trackInfo fields
        // and dialog 3 starts a new fetch each time.
        super.onPrepareDialog(dialogId, dialog);

        TextView textView = null;
        View headingView = null;
        View lineView = null;

        if (dialogId == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text; all three are shown with the
                // text when it is non-empty and all hidden otherwise, so empty sections leave no
                // gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out; scrolling before layout would be clamped to the
                        // old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // The pending item decides the fetch: live streams read stream metadata, assets read
            // tags from the packaged file, and other items go through RemoteTrackInfoTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        @Override
                        public void onMetadata(ShoutcastInfo metadata) {

                            // The progress dialog is removed and the pending item cleared before
                            // the result is stored, so a recreation after this point does not
                            // start the fetch again.
                            removeDialog(3);
                            pendingTrackInfoItem = null;

                            // Metadata that is null or the empty instance leaves only the title
                            // and description; otherwise the stream details fill the shoutcast
                            // section and the other tag fields are blanked.
                            if (metadata != null && metadata != ShoutcastInfo.empty()) {

                                String newline = System.getProperty("line.separator");

                                trackInfoTitle = item.getTitle();

                                // A song title is appended after a blank line; for a station
                                // titled S playing song T the title becomes S, two line
                                // separators, then T.
                                if (metadata.getSongTitle().length() > 0) {
                                    trackInfoTitle += newline + newline + metadata.getSongTitle();
                                }

                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";

                                // A non-zero status is shown as online and zero as offline,
                                // followed by one line each for current and unique listeners, peak
                                // listeners, maximum listeners and bitrate.
                                String status = metadata.getStatus() != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);

                                trackInfoShoutcast = status +
                                    newline +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        metadata.getCurrentListeners(),
                                        metadata.getUniqueListeners()) +
                                    newline +
                                    getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) +
                                    newline +
                                    getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) +
                                    newline +
                                    getString(R.string.metadata_bitrate, metadata.getBitrate());

                                trackInfoDescription = item.getDescription();
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.getDescription();
                            }

                            // New info starts at the top and showingTrackInfo is set before dialog
                            // 2 is shown, because onPrepareDialog fills the dialog only while that
                            // flag is set.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;

                            showDialog(2);
                        }
                    };

                    MetadataTask task = new MetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(item.getUri());

                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {

                            removeDialog(3);
                            pendingTrackInfoItem = null;

                            // Artist, album and year come from the tag info when present and are
                            // blanked when it is null; the shoutcast section is always empty for
                            // these items.
                            trackInfoTitle = item.getTitle();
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

                            showDialog(2);
                        }
                    };

                    // An asset is opened from the playlist's folder, or from the default folder
                    // when there is no playlist, joined by a slash; an item a.mp3 in folder F
                    // opens F/a.mp3, and an empty folder leaves the URI as it is.
                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {

                            String path = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : "Radio97416/radio_playlist_464585_378700_97416";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, and the catch below then shows the dialog with the title
                            // and description alone.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(fd);

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The fallback is posted because it removes dialog 3 and shows
                                // dialog 2, which runs after this preparation of dialog 3 has
                                // returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingTrackInfoItem = null;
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
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // When dialog 3 is shown with no pending item, the posted runnable removes it and
                // tells the user the info is unavailable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio97416.this,
                                R.string.unable_to_get_track_info,
                                Toast .LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    //endregion

    //endregion

    //region onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    //endregion

    //region Telephony / Ringtone Methods
    private boolean hasTelephony() {

        // A device is treated as having telephony unless TelephonyManager reports PHONE_TYPE_NONE;
        // when no TelephonyManager is returned the answer stays true.
        boolean has = true;

        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }

        return has;
    }

    private void setAsRingtone(int index, int type) {

        // Setting a sound needs mounted external storage, a playlist and a valid index; live
        // streams and ringtones on devices without telephony are refused with a message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the sound type go to SetRingtoneService, which
                        // reports back through the broadcasts SetRingtoneReceiver listens for.
                        Intent ringtoneIntent = new Intent(
                            this,
                            SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {

        String name;
        // Maps the three RingtoneManager types to display names for the messages above; any other
        // type throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }
    //endregion

    //region Share Methods

    //region createShareIntent
    private Intent createShareIntent() {

        Intent intent;

        String text = "";
        // While the service is active, the text is the listening-to message with its now-playing
        // text, unless that text is empty or equals the no-track string, followed by the current
        // item's URI when it may be shared.
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (text.length() > 0) text += " ";
                text += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }

        // With nothing to describe, the text names the app, so the share intent never carries an
        // empty string.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        return intent;
    }
    //endregion

    //region describeItem
    private String describeItem(AudioItem item) {

        // Builds title (album, artist, year), listing only the non-empty parts; a track T with
        // album A and no artist or year gives T (A), and with none of them just T. A shareable URI
        // is appended after a space.
        String title = "";

        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.getUri();
                }
            } else {
                // An item with no title is described by its URI, or by an empty string when that
                // is empty too.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        }

        // Whatever was built goes through the listening_to format string, which is why share text
        // is never the bare title.
        return getString(R.string.listening_to, title);
    }
    //endregion

    //endregion

    //region Click Listener
    @Override
    public void onClick(View view) {

        if (view != null) {
            final int id = view.getId();

            // Play hands the service this playlist, syncs it and plays the playlist's current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    playIntent.putExtra(
                        "com.selrinex.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }

            } else if (id == R.id.pause) {

                // Pause and stop are sent as intents to the service and need a connected service.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist, prev and next are forwarded to it;
                // otherwise only the local current index moves and the list is redrawn to show the
                // new current row.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle_box) {

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat_box) {

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // reading the stored mode each time.
                Playlist.RepeatMode mode = getRepeatMode();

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
                }
            }
        }
    }
    //endregion

    //region Refreshing Methods
    private void showRefreshing() {

        // With the refresh item present, its action view becomes an indeterminate spinner;
        // otherwise the request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {

        // Removing the action view restores the normal refresh icon, and any deferred spinner
        // request is dropped.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }
    //endregion

    //region Now Playing Helpers
    private void updateNowPlaying() {

        // Does nothing unless the service is connected and playing from this playlist.
        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.isActive()) {
                // The title is only set when the cached title view was cleared, by onStop or
                // playTrack, so a title set by a broadcast is not overwritten on each call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 is shown as 0:00; any other value is formatted by
                // TimeFormatter.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the once-a-second progressUpdater, which reposts itself while
                    // playing, replacing one already pending.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The buttons are updated even when the service is inactive.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    //endregion

    //region Playlist Manager Requests
    private void loadPlaylist(long maxAge) {

        // The manager loads the playlist file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the max age is in milliseconds.
        Intent load = new Intent(
            "com.selrinex.Radio97416.PlaylistManager.action.LOAD",
            null,
            this,
            Radio97416_PlaylistManager.class);
        load.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97416_playlist.json");
        load.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    private void savePlaylist() {

        Intent save = new Intent(
            "com.selrinex.Radio97416.PlaylistManager.action.SAVE",
            null,
            this,
            Radio97416_PlaylistManager.class);
        save.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97416_playlist.json");
        // The playlist is placed in the manager before the service starts, so the SAVE request
        // writes this playlist.
        Radio97416_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }
    //endregion

    //region Play/Pause Helpers
    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // otherwise.
        boolean pButtonsVisible = playing && isPlayingPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (pButtonsVisible) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pButtonsVisible) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Text Helpers
    private void setTimeText(String text) {

        // The time view is looked up on first use, and a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {

        // statusText is recorded before the view check, so the text survives in the saved state
        // even when the title view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    //endregion

    //region Broadcast Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are handled only while the service plays this playlist, so another list's
         * playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
                    int ptype = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // On stop the seek bar and time go back to zero, the play button returns,
                        // and the title is blanked unless it already shows the no-track text.
                        case Stopped:

                            String empty = "";
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(empty);
                            }

                            break;

                        // Playing refreshes the title and time and starts the time view blinking
                        // with it forced visible.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pausing shows the play button and stops the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;

                        // While preparing, the title comes from the service, pause is shown as if
                        // playing, and the seek bar and time are reset to zero.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                    }

                    // Redraws the rows after every state change so their playback indicators
                    // follow the service.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position moves the seek bar when one is found and updates the time text
                    // in either case; a missing extra counts as position 0.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text is replaced by the no-track string; while the
                    // service is stopped, a real title is blanked instead unless the title already
                    // shows no-track.
                    String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        String notrack = getString(R.string.no_track);
                        text = notrack;
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                    // don't need to do anything here
                } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                    // Error messages from the service are shown in the title line when present.
                    String msg = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97416 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            Radio97416 owner = activity;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service was on the old playlist is decided before the swap; a connected
            // service with no playlist counts as playing this one.
            if ("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playingPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingPlaylist = false;
                }

                // A loaded playlist starts with the saved repeat mode and the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist replaces the current one and receives the stored repeat and
                // shuffle modes before it is handed to the service and the list.
                Playlist newPlaylist = Radio97416_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    refreshList(getListView());
                    // The freshly loaded playlist is saved back and, when the service was on the
                    // old playlist, handed to it again.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updateNowPlaying();

                    // A service paused on this playlist stops the blinking, as in the service
                    // connection callback.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED, but without saving, since the expand request asked
                // the manager to save, and the spinner is hidden at the end.
                boolean playingPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio97416_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    syncServicePlaylist(playlist);

                    refreshList(getListView());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                hideRefreshing();
            } else if ("com.selrinex.Radio97416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selrinex.Radio97416.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has handling
                // here, which stops the spinner.
                String msg = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshing();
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
    //endregion

    //region CacheRefreshTask
    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity whose playlist and services are read; it has to be set before the task
         * runs, since doInBackground reads it without a check.
         */
        Radio97416 activity;

        @Override
        protected Boolean doInBackground(Object... params) {

            boolean changed;
            // Both the playlist and the cache service are needed; without either, the task reports
            // no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the empty item stands for the
                    // current one, so no row is treated as current.
                    AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Each item is checked in turn and the loop stops early once the task is
                    // cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete cache entry whose file is gone, or whose storage is
                                // not enabled, is marked as not saved.
                                if (cacheItem.isComplete() && !(storageAvailable && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                // With auto-download on, queued cacheable non-live items are
                                // started; rows marked playing or streaming that are not the
                                // current track are reset to stopped.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                        activity.audioCacheService.downloadItem(audioItem.getUri(), false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags are checked, in the same way
                    // as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).isComplete()
                                    && !(storageAvailable && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //endregion

    //region Runnables

    //region blinkTimer

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, so the elapsed time
            // flashes while the timer runs.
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
    //endregion

    //region progressUpdater

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position, shows it on the seek bar and time text, with -1 shown as
            // 0:00, and reposts itself every 1000 ms for as long as the service reports playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The repeat is posted on the seek bar when it exists and on the time view
                    // otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    //endregion

    //endregion

    //region UI Helpers

    private void showToast(String text) {

        // Empty or null text shows nothing; the first call creates the toast and later calls reuse
        // it.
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
    //endregion

    //region audioCacheServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder to reach the cache service, which is then asked
            // for the cache data file.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.getService();
            cacheBound = true;

            audioCacheService.requestItem("Radio97416_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Clears the bound flag and connection field; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheConnection = null;
        }
    };
    //endregion

    //region audioServiceConnection

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The bound flag is set on connection, after which onStop will unbind.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.getService();
            serviceBound = true;

            updateNowPlaying();

            // A service paused on this playlist stops the blinking that other paths start.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one is handed this playlist, with
                // auto-play off so it waits for an explicit play.
                if (p == null || p.size() == 0) {

                    audioService.setPlaylist(playlist);

                    audioService.syncPlaylist();

                    audioService.setAutoPlay(false);

                } else if (playlist.matches(p)) {
                    // A service already on the same playlist wins. This activity and its list
                    // adopt the service's playlist.
                    playlist = p;
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A fresh launch starts track 0 once, as in refreshList, unless refreshList has
                // already cleared initialLoad.
                if (initialLoad) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };
    //endregion

}
//endregion
