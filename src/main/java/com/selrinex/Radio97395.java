/*
 * Shows one radio playlist as a list whose rows start playback in the bound AudioService; the
 * playlist is either built at once from resource arrays or loaded through the
 * Radio97395_PlaylistManager service. onCreate decides which, and when Playlist.isExpandable says
 * so, the manager's later broadcasts install the result through PlaylistManagerReceiver. onStart
 * binds AudioService and registers three receivers, and onStop unbinds and unregisters them, so
 * service calls and broadcast handling happen between those two calls. AudioServiceReceiver,
 * progressUpdater and the blinker keep the title, time, seek bar and play/pause buttons in step
 * with the service, but only while the service plays this same playlist. A long press opens a
 * context menu; its track info entry shows a progress dialog, fetches metadata on a background
 * task, then shows a details dialog whose text survives recreation through the saved-instance
 * bundle.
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
import android.content.res.AssetManager;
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
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that onClick can serve the play, pause and stop buttons wired
 * in onCreate, and any other control whose id onClick checks.
 */
public class Radio97395 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Shared by every instance of the activity; onCreate passes its result for "list" to
     * ThemeHelper.setupActionBar.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
    private static boolean sKeepScreenState = true;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeHelper.getThemeId
     * only while it is still -1, and onStart, the share text and the menu handling reuse the
     * value.
     */
    int actionBarTheme = -1;

    /**
     * Looked up lazily by the Stopped and POSITION_CHANGED branches of AudioServiceReceiver, and
     * set back to null in onStop so that the next lookup finds the current view.
     */
    private SeekBar seekBar;
    /**
     * Used to post dialog changes out of onPrepareDialog, so that removeDialog and showDialog run
     * on a later pass of the main thread and not while the progress dialog is still being
     * prepared.
     */
    private final Handler handler = new Handler();

    private ImageView albumArtView;
    /**
     * True while the track details dialog should be on screen. The callbacks that fetch info set
     * it, the dialog's OK and cancel listeners clear it, and it goes into the saved bundle so that
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog; saved and restored across recreation, and set
     * back to 0 by trackScrollReset whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the text shown in the details dialog; a null or empty value
     * hides that row together with its heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between the track info menu choice
     * and the fetch callback, and onSaveInstanceState stores it under "GettingTrackInfo" only when
     * it is set.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and each fetch callback sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Keeps the refresh menu item; it is set for expandable playlists, because onCreateOptionsMenu
     * removes the item when this is false.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records a showLoadingIndicator call made before the options menu existed, so that
     * onCreateOptionsMenu can put the spinner on the refresh item once that item is found.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * True only for a launch without saved state; the first place that sees both a playlist and a
     * bound service makes the one-time autoplay choice and clears it.
     */
    private boolean firstLaunch;
    private boolean configChanging;
    /**
     * List scroll state carried from onRestoreInstanceState, or from onSaveInstanceState, to the
     * next onResume, which applies it once and clears it.
     */
    private Parcelable savedListState;

    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheListener;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
     * matching each one.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The playlist shown by the list. It is replaced by the manager's loaded or expanded list, and
     * by the service's own playlist object when onServiceConnected finds that the two match.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Added to adapter positions to turn them into playlist indices, in onListItemClick and in
     * both context menu methods.
     */
    private int listOffset;
    /**
     * One toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing behind it.
     */
    private Toast toast = null;
    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onServiceConnected and left in place after unbinding; only onDestroy clears it, so a
     * restarted activity can refresh its UI before the new connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding is set as soon as bindService
     * is called, so that onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds;
     * onContextItemSelected checks them again before acting. Only sharing starts out allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareProviderEnabled = false;
    /**
     * Flipped on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The last text passed to setTrackTitle. It is kept in the saved bundle and compared with the
     * no_track string before the title is blanked when playback stops.
     */
    private String statusText;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wiring order: layout and controls first, then the action bar, then restored state, then
        // the playlist decision, which needs the restored playlistExpandable, showingTrackInfo and
        // trackInfoItem values.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The radio controls are inflated into a stub in the list layout. Passing View.NO_ID as
        // the inflated id keeps the ids from radio_controls, which findViewById relies on below
        // and in setPlayPauseVisibility, setTimeText and setTrackTitle.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
            else
            {
                TextView title = (TextView)inflated.findViewById(R.id.track_title);
                if (title != null)
                {
                    try {
                        // ColorParser throws IllegalArgumentException for text it cannot parse;
                        // the exception is swallowed, so the title keeps its layout colour.
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {;}
                }
            }
        }

        // Each button is looked up only if not already found and gets a listener only if the
        // layout has it, so a layout without one of them still works.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The theme is resolved once per instance, then used both to set up and to style the
        // Sherlock action bar.
        if (actionBarTheme == -1)
            actionBarTheme = ThemeHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, actionBarTheme);
        }

        ListView listView = getListView();
        // Long presses on list rows now open onCreateContextMenu.
        registerForContextMenu(listView);

        boolean restoredGettingInfo = false;

        // Restores what onSaveInstanceState wrote. A non-null "GettingTrackInfo" item means a
        // fetch was running, and restoredGettingInfo records that so the playlist request below
        // can be adjusted.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoredGettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view immediately, before any service
            // broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch with no saved state may autoplay; see refreshListAdapter and
        // onServiceConnected.
        firstLaunch = savedInstanceState == null;

        // When the manager is already loading or expanding, this instance does not start another
        // request and waits for the manager's broadcast instead.
        if (!Radio97395_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97395_track_types, R.array.Radio97395_track_files);
            if (!playlistExpandable)
            {
                // A non-expandable list is built directly from the four resource arrays under the
                // asset folder and shown at once. currentShuffleMode returns SEQUENTIAL here,
                // because a new instance has neither a playlist nor a service yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this).setFolder("Radio97395/radio_playlist_464585_378700_97395");
                playlist = builder.setResources(this, R.array.Radio97395_track_files, R.array.Radio97395_track_titles,
                    R.array.Radio97395_track_descriptions, R.array.Radio97395_track_types)
                    .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                    .setShuffleMode(currentShuffleMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                ListView view = getListView();
                refreshListAdapter(view);
            }
            else
            {
                // An expandable list gets the refresh action and is requested from the manager;
                // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver.
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. A dialog that was shown or being
                // fetched before recreation lowers the allowed age to 0.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || restoredGettingInfo)
                    maxAgeMillis = 0;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
        else
        {
            // A restored instance keeps the expandable and refresh flags from the bundle; only a
            // fresh launch recomputes them. The spinner is shown only while an expand is running,
            // not during a plain load.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97395_track_types, R.array.Radio97395_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97395_PlaylistManager.isExpanding(this))
                showLoadingIndicator();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);

        // Reapplies the action bar theme on every start, using the id resolved in onCreate.
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarTheme);

        playerType = PodcastPreferences.getPlayMode(this);
        // Binds only when not bound and no bind is pending. BIND_AUTO_CREATE creates AudioService
        // if needed, and the connection reports back through audioConnection.onServiceConnected.
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent playIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if (audioReceiver == null)
        {
            // Playback broadcasts from AudioService, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Results from SetRingtoneService after setRingtoneFromItem starts it.
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // After a restart audioService still holds the old reference, so the controls refresh at
        // once; on a first start it is null and this does nothing until onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, the manager's state decides what happens: EXPANDED triggers a
        // fresh expand, and SAVED reloads the saved file with a one-day maximum age. Any other
        // state leaves the list as it is.
        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97395_PlaylistManager.getState(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Applies the list scroll state once; clearing it prevents a later resume from jumping
        // back to an old position.
        if (savedListState != null)
        {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The list position and playback state are written to preferences on each pause, so
        // refreshListAdapter can restore them on the next launch.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves an expandable playlist on stop, unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio97395_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stops the cache sync loop, which checks isCancelled between items.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so that the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Cleared so the next setTrackTitle call and the receiver's seek bar lookup find the views
        // afresh.
        titleView = null;
        seekBar = null;

        // The blink and the position loop are started again by onServiceConnected and
        // updatePlaybackUi after the next onStart.
        if (blinker != null)
            blinker.stop();
        // The time view is left visible, since a blink may have hidden it, and the pending
        // position tick is removed so the update loop stops.
        if (timeView != null)
        {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }

        // Clears the spinner, or a pending request for it.
        hideLoadingIndicator();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        // Cancels any info fetch so that its callback does not show a dialog on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // Drops the drawables held by the album art view before the reference goes.
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks the stop as part of a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        // The list scroll state is put in the bundle and also kept in savedListState, so a resume
        // without recreation can use it too.
        savedListState = getListView().onSaveInstanceState();
        saveState.putParcelable("listState", savedListState);

        if (trackInfoItem != null)
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is read from the live view, because trackInfoScrollY is only
        // updated here and by trackScrollReset.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", progressPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Kept until onResume, when the list has its adapter again.
        savedListState = state.getParcelable("listState");
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the list from the resource arrays. The empty playlist built
        // below carries the folder and modes and is handed over through the manager's static slot;
        // the result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING has the manager write
        // it to the same JSON file that LOAD reads.
        Intent intent = new Intent("com.selrinex.Radio97395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97395_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this).setFolder("Radio97395/radio_playlist_464585_378700_97395");
        Playlist pl = builder.setLoadMode(Playlist.LoadMode.AUTOMATIC)
            .setShuffleMode(currentShuffleMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        if (pl != null)
        {
            Radio97395_PlaylistManager.setLoadedPlaylist(pl);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97395_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97395_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97395_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97395_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97395_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showLoadingIndicator();
        }
        else
        {
            // If the builder returns null nothing is sent; the user is told, and the current
            // playlist is shown again.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView view = getListView();
            refreshListAdapter(view);
        }
    }

    private void refreshListAdapter(ListView view)
    {
        // The first call creates the adapter; later calls swap the playlist into the existing one,
        // so the list keeps its view and context menu registration.
        if (view != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97395));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores what savePlaybackPosition wrote: the first visible row and its pixel
                // offset. For example, index 12 and top -30 show row 12 scrolled 30 px above the
                // list's top edge. Both default to 0 before any save.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(index, top);
            }

            // Autoplay of track 0 on first launch: it happens if the service is stopped, or if it
            // is paused on a different playlist. It is skipped if the service is playing, or
            // paused on this list. firstLaunch is cleared only when both a playlist and a service
            // are present, so onServiceConnected can still make the choice later.
            if (firstLaunch && playlist != null && audioService != null)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrackAt(0);
                else if (audioService.isPaused() && !same)
                    playTrackAt(0);

                firstLaunch = false;
            }
        }
    }

    private void playTrackAt(int pos)
    {
        // The playlist cursor moves first, so that syncPlaylist and the TRACK_INDEX extra both
        // refer to the same track.
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        // pos is used both as the adapter position and as the playlist index.
        AudioItem item = (AudioItem)getListAdapter().getItem(pos);
        if (item != null)
        {
            if (audioService != null)
            {
                // The service is given this playlist before the play intent is sent, so the index
                // in TRACK_INDEX is read against this list.
                audioService.setPlaylist(playlist);
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selrinex.extra.TRACK_INDEX", pos);
                startService(intent);

                // Nulling titleView makes updatePlaybackUi set the title again from the service's
                // now-playing text.
                titleView = null;

                // When unbound, the play intent itself is used to bind again, and
                // onServiceConnected then refreshes the UI; when bound, the UI refreshes straight
                // away.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Converts the adapter position to a playlist index; with listOffset 0, tapping the fourth
        // row (position 3) plays track 3. Negative results are ignored.
        int index = listOffset + position;
        if (index >= 0)
           playTrackAt(index);
        super.onListItemClick(l, v, position, id);
    }

    private void setRepeatMode(RepeatMode mode, String toast)
    {
        // The mode goes to the service and to the shown playlist separately, since the two may be
        // different objects.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        // Saved under REPEAT_MODE in the shared "com.selrinex.AudioActivity" preferences, where
        // getRepeatMode reads it back. commit writes synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message means a silent change, as the menu items use.
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void setShuffleMode(ShuffleMode mode, String toast)
    {
        // Applied to the shown playlist and to the service's playlist, which may be the same
        // object after onServiceConnected adopted it.
        if (playlist != null)
            playlist.setShuffleMode(mode);

        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();
        if (pl != null)
            pl.setShuffleMode(mode);
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The shuffle mode is stored under PLAYLIST_MODE in the same preferences file as
                // the repeat mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private ShuffleMode currentShuffleMode()
    {
        // Precedence: the shown playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
        ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getShuffleMode();
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private RepeatMode getRepeatMode()
    {
        // RepeatMode.valueOf throws IllegalArgumentException if the stored text is not the name of
        // a RepeatMode constant.
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void savePlaybackPosition()
    {
        // The first visible position and its child's top offset in pixels let setSelectionFromTop
        // restore the exact scroll; an empty list stores 0.
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = (topView == null) ? 0 : topView.getTop();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null)
                {
                    // The playlist's player state name and current index are stored next to the
                    // scroll position, in the activity's own preferences.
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
        // Two menu resources are merged: first the radio options, then the defaults that contain
        // the refresh item.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share provider enabled, the share item gets a provider preloaded with the
        // current share text; otherwise the item is removed, and choosing share goes through
        // onOptionsItemSelected instead.
        if (shareProviderEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only for expandable lists. Once it is found, a spinner requested
        // earlier through progressPending is shown on it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showLoadingIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that leave consumed false go on to ThemeHelper.handleOptionsItem and then to the
        // superclass. The shuffle cases do this, and so do the repeat cases when there is no
        // playlist.
        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so that refreshListAdapter can
                // put the list back where it was once the expanded list arrives.
                savePlaybackPosition();
                expandPlaylist();
                consumed = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        if (consumed || ThemeHelper.handleOptionsItem(this, item))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service exists and its playlist is the same playlist as the one shown.
        // Every UI update driven by the service checks this, so another playlist's playback leaves
        // these controls alone.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            return true;
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each entry's item id is the adapter position and its group id is the action;
        // onContextItemSelected adds listOffset back and switches on the group.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int pos = info.position + listOffset;
        // No menu is built for positions outside the playlist.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                // The track info entry is only offered when the playlist has an item at that
                // index; otherwise a generic header is used.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony; see hasTelephony.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the list position set in onCreateContextMenu. An id of -1 is passed to
        // the superclass, as is any group not handled below.
        int pos = item.getItemId();
        boolean consumed;
        if (pos != -1)
        {
            pos += listOffset;
            switch (item.getGroupId())
            {
                case 1:     // set as ringtone
                    // Each ringtone-type case checks its flag again before calling
                    // setRingtoneFromItem with the matching RingtoneManager type.
                    if (ringtoneAllowed)
                        setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:     // set as notification sound
                    if (notificationAllowed)
                        setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:     // set as alarm sound
                    if (alarmAllowed)
                        setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;

                case 4:     // share
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(pos);
                            if (audio != null)
                            {
                                // The share text comes from describeItem. If that text is empty, a
                                // fallback names the app instead.
                                String desc = describeItem(audio);
                                if (desc.length() == 0)
                                    desc = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:     // track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            audioItem.getType().isLiveStream();

                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog reads trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:    // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Only cacheable items that are not live streams are downloaded. With
                            // the cache service bound the call is direct; otherwise a DOWNLOAD
                            // intent carries the URI and the autoplay choice.
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.downloadItem(audioItem.getUri(), false, true);
                                else
                                {
                                    Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 12:    // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Same checks as the download-and-play case, but the autoplay flag is
                            // false.
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.downloadItem(audioItem.getUri(), false, false);
                                else
                                {
                                    Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:    // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.getUri());
                    }
                    break;

                case 14:    // play
                    playTrackAt(pos);
                    break;

                case 15:
                    playTrackAt(pos);
                    break;

                case 16:    // pause
                    // Pause and stop act only on the service's current track of this playlist;
                    // other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean listChanged;

                        // For the service's current track of this playlist, the playback position
                        // is reset and its cached byte count is set to 0. For any other track only
                        // the byte count is zeroed, and only when the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (cacheService != null)
                                cacheService.setBytes(playlist.getUri(pos), 0);
                            listChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setBytes(playlist.getUri(pos), 0);
                            listChanged = true;
                        }
                        else
                            listChanged = false;

                        // The list redraws only when something changed, so the row can show its
                        // new state.
                        if (listChanged)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:    // delete cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            // Deletion goes directly to the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            if (cacheService != null)
                                cacheService.deleteItem(audioItem.getUri());
                            else
                            {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly and do not reach the
                    // consumed = true below.
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        }
        else
            consumed = super.onContextItemSelected(item);

        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog caches each dialog, so this runs once per id until removeDialog discards it;
        // onPrepareDialog runs on every show.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater vi = LayoutInflater.from(this);
                // The details view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                // An indeterminate spinner, since the fetch reports no progress.
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a new one and runs the fetch again through
                        // onPrepareDialog. With no task running, the cancel changes nothing.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called on every showDialog: for the details dialog it refills the fields, and for the
        // progress dialog it starts a new fetch.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tv.setText(trackInfoTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row has a heading, a divider line and a text view, and all
                    // three share one visibility: visible for non-empty text, GONE otherwise.
                    // Artist, album, year, trackInfoShoutcast and description all follow this
                    // pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the refilled text has
                            // been laid out; scrolling before layout would clamp against the old
                            // content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // The item is copied to a final local, because the callbacks below run later,
                // after trackInfoItem has been cleared.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams get stream metadata from MetadataTask; other items get tag data
                    // from an asset file or a remote URI.
                    if (item.getType().isLiveStream())   // Shoutcast?
                    {
                        trackInfoItem = item;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadata(ShoutcastInfo info) {
                                // Each callback first removes the progress dialog and clears the
                                // pending item, then fills the fields and shows the details
                                // dialog.
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoItem = null;

                                // A null result, or the ShoutcastInfo.empty() object compared by
                                // reference, is treated the same way: just the item title, with no
                                // stream details.
                                if (info != null && info != ShoutcastInfo.empty())
                                {
                                    // The station title and the song title are separated by a
                                    // blank line. For example, title "Radio" and song "Song"
                                    // become "Radio", the line separator twice, then "Song".
                                    String crlf = System.getProperty("line.separator");

                                    if (info.getSongTitle().length() > 0)
                                        trackInfoTitle = item.getTitle() + crlf + crlf + info.getSongTitle();
                                    else
                                        trackInfoTitle = item.getTitle();

                                    StringBuilder builder = new StringBuilder();
                                    // A non-zero status reads as online. Then come the current and
                                    // unique listeners, the peak, the maximum and the bitrate, one
                                    // per line, all from string resources.
                                    builder.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                                    builder.append(crlf);
                                    builder.append(getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
                                    builder.append(crlf);
                                    builder.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
                                    builder.append(crlf);
                                    builder.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()));
                                    builder.append(crlf);
                                    builder.append(getString(R.string.metadata_bitrate, info.getBitrate()));
                                    trackInfoShoutcast = builder.toString();
                                }
                                else
                                {
                                    trackInfoTitle = item.getTitle();
                                    trackInfoShoutcast = "";
                                }
                                // Live streams have no artist, album or year, so those rows are
                                // hidden, and the description comes from the playlist item.
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();
                                trackScrollReset();
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                    else    // not Shoutcast
                    {
                        trackInfoItem = item;
                        // Tag data from the task fills artist, album and year; a null result
                        // leaves them empty, so onPrepareDialog hides them.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoItem = null;
                                trackInfoTitle = item.getTitle();
                                if (info != null)
                                {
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
                                trackScrollReset();
                                showingTrackInfo = true;
                                infoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.getUri();
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // folder when there is no playlist. For example, folder "F" and
                                // URI "a.mp3" open "F/a.mp3"; an empty folder leaves the URI
                                // unchanged.
                                String assetFolder = playlist != null ? playlist.getFolder() : "Radio97395/radio_playlist_464585_378700_97395";
                                if (assetFolder != null && !"".equals(assetFolder))
                                    uri = assetFolder + "/" + uri;
                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the details dialog is still
                                // shown, with only the title and description. It is posted so that
                                // the switch from progress dialog to details dialog happens after
                                // this prepare call returns.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoItem = null;
                                            infoTask = null;
                                            trackInfoTitle = item.getTitle();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.getDescription();
                                            trackScrollReset();
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(item.getUri());
                        }
                    }
                }
                else    // item is null
                {
                    // With no pending item there is nothing to fetch; the progress dialog is
                    // removed, again through the handler, and an error toast is shown.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Radio97395.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports its
        // absence.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtoneFromItem(int pos, int type)
    {
        String state = Environment.getExternalStorageState();
        // Checks run in this order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony when the type is the ringtone. Each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // SetRingtoneService gets the item, its folder and the RingtoneManager
                        // type; its result broadcasts go to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String ringtoneTypeName(int type) {
        String name = null;
        // Only the three RingtoneManager types passed by the context menu have names; any other
        // value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private Intent buildShareIntent() {
        String desc = "";
        // While the service is active, the text comes from its now-playing line, skipped if it
        // equals no_track, with the current item's shareable URI added after a space. Otherwise
        // the shown playlist's current item is described, when one is selected.
        if (audioService != null && audioService.isActive())
        {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                desc = getString(R.string.listening_to, title);
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri())
            {
                if (desc.length() > 0)
                    desc += " ";
                desc += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            AudioItem item = playlist.getCurrentItem();
            desc = describeItem(item);
        }

        // Nothing to share about a track falls back to "listening to" with the app's name.
        if (desc.length() == 0)
            desc = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
        return shareIntent;
    }

    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null)
        {
            // The title is followed by whichever of album, artist and year exist, in brackets and
            // comma-separated. For example, title "T", no album, artist "A" and year "1999" give
            // "T (A, 1999)". A shareable URI is added after a space.
            desc = item.getTitle();
            if (desc != null && desc.length() > 0)
            {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean have_album = (album != null && album.length() > 0);
                boolean have_artist = (artist != null && artist.length() > 0);
                boolean have_year = (year != null && year.length() > 0);
                if (have_album || have_artist || have_year)
                {
                    desc += " (";
                    if (have_album)
                    {
                        desc += album;
                        if (have_artist)
                            desc += ", " + artist;
                        if (have_year)
                            desc += ", " + year;
                    }
                    else if (have_artist)
                    {
                        desc += artist;
                        if (have_year)
                            desc += ", " + year;
                    }
                    else if (have_year)
                        desc += year;
                    desc += ")";
                }
                if (item.hasShareableUri())
                {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += item.getUri();
                }
            }
            else
            {
                // Without a title the URI alone is used, or an empty string when there is no URI
                // either.
                desc = item.getUri();
                if (desc == null || desc.length() <= 0)
                    desc = "";
                else
                    desc = item.getUri();
            }
        }
        // Every path, including a null item, ends up wrapped in the listening_to format string.
        return getString(R.string.listening_to, desc);
    }

    public void onClick(View v) {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service before sending the action, and
                    // starts from the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next control the service only while it plays this playlist.
                // Otherwise they just move the shown playlist's cursor and redraw the list,
                // without starting playback.
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // The shuffle box switches between SEQUENTIAL and SHUFFLE, based on the mode from
                // currentShuffleMode.
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                // The repeat box cycles through the saved mode: OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, with a toast for each.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void trackScrollReset()
    {
        // New info opens at the top; only a restored dialog keeps its old scroll offset.
        trackInfoScrollY = 0;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder to reach the service object; from here on, the
            // controls can read state directly.
            Radio97395.this.audioService = (AudioService)((ServiceBinder)service).getService();
            serviceBound = true;

            updatePlaybackUi();

            // A connection that finds this playlist paused starts the time blink straight away,
            // since no state broadcast will arrive to start it.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (Radio97395.this.playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();

                // When the service holds a non-empty playlist that matches the shown one, the
                // activity adopts the service's object, so both share one cursor and state, and
                // the adapter switches to it. When the service has no list, or an empty one, it is
                // given the activity's list.
                if (pl != null && pl.size() != 0)
                {
                    if (Radio97395.this.playlist.matches(pl))
                    {
                        Radio97395.this.playlist = pl;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }

                // First launch autoplays track 0 once, if the service is stopped or paused on
                // another playlist. refreshListAdapter has the same step for the case where the
                // list arrives after the service. Whichever of the two first sees both a playlist
                // and a service clears firstLaunch.
                if (firstLaunch)
                {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrackAt(0);
                    firstLaunch = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service and asks it for the cache file of this playlist.
            cacheService = (AudioCacheService)((ServiceBinder)service).getService();
            cacheBound = true;
            cacheService.requestItem("Radio97395_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private void showLoadingIndicator() {
        // Without the menu item the request is remembered in progressPending, and
        // onCreateOptionsMenu applies it once the item exists.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void hideLoadingIndicator() {
        // Clears both the spinner and any pending request for it, so a later menu build does not
        // show a stale spinner.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    private boolean cachedFileExists(String uri)
    {
        // False when the cache service is not bound or the URI is empty; otherwise the file at the
        // cache service's path for that URI must exist.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles each playlist item's cache entry with the cache settings and the service's
     * playback on a background thread. doInBackground reports whether anything changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<String, int[], Boolean>
    {
        Radio97395 host;

        @Override
        protected final Boolean doInBackground(String... params)
        {
            boolean listChanged = false;
            if (host.playlist != null && (host.cacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownload();

                if (host.audioService != null)
                {
                    // When the service is playing another playlist, currentItem is
                    // AudioItem.empty(). In that case the stop check below resets any PLAYING or
                    // STREAMING entry, and the last block of the loop is skipped.
                    boolean playlistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying)
                        currentItem = host.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int listLen = host.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < listLen && !isCancelled(); ++i)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.getUri();
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (host.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // drop the cached flag when caching is off or the file is gone
                                if (cacheItem.isComplete() && !(cacheEnabled && host.cachedFileExists(uri)))
                                {
                                    host.cacheService.setSaved(uri, false);
                                    listChanged = true;
                                }

                                CacheState state = cacheItem.getState();
                                // With auto-download on, queued entries for cacheable, non-live
                                // items are started as downloads.
                                if (cacheQueued && state == CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.getType().isLiveStream())
                                        host.cacheService.downloadItem(item.getUri(), false, false);
                                }
                                else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                                {
                                    // Only the service's current item may stay marked as playing
                                    // or streaming; any other entry with either state is set to
                                    // STOPPED.
                                    if (!playlistPlaying || !itemIsCurrentItem)
                                    {
                                        host.cacheService.setState(uri, CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The service's current item is marked from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged when
                            // stopped.
                            if (playlistPlaying && itemIsCurrentItem)
                            {
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.cacheService.setState(uri, CacheState.STREAMING);
                                        listChanged = true;
                                    }
                                    else
                                    {
                                        host.cacheService.setState(uri, CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.cacheService.setState(uri, CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the saved flag is checked against the cache setting
                    // and the file on disk.
                    int listLen = host.playlist.size();
                    for (int i = 0; i < listLen && !isCancelled(); ++i)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.getUri();
                            if (host.cacheService.hasItem(uri) && host.cacheService.getItem(uri).isComplete()
                                    && !(cacheEnabled && host.cachedFileExists(uri)))
                            {
                                host.cacheService.setSaved(uri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            boolean listChanged = result;
            // A cancelled task or an unchanged list skips the redraw.
            if (!isCancelled() && listChanged)
            {
                BaseAdapter adapter = (BaseAdapter)host.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    /**
     * Applies the manager's broadcasts: a loaded or expanded list replaces the shown one, and a
     * missing list triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // The service is updated only when it exists and its playlist, if any, is the same
                // as the shown one, so a service playing another list is not taken over. The check
                // runs before the shown playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                // Both modes are read before the shown playlist is replaced, so currentShuffleMode
                // still reports the old list's mode.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Radio97395_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    // The loaded list gets the saved repeat mode and the current shuffle mode.
                    // updateServicePlaylist then carries the service's current track over to it,
                    // and only after that is it shown and saved.
                    playlist = pl;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    updateServicePlaylist(playlist);
                    refreshListAdapter(getListView());

                    // A freshly loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updatePlaybackUi();
                    // A service already paused on this playlist starts the blink, since no Paused
                    // broadcast will arrive for it.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load a list, it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Radio97395_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    // Same handling as PLAYLIST_LOADED, but without a save here, because the
                    // expand request asked the manager to save afterwards. The spinner is hidden
                    // even when no list arrived.
                    playlist = pl;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    updateServicePlaylist(playlist);
                    refreshListAdapter(getListView());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                hideLoadingIndicator();
            }
            else if ("com.selrinex.Radio97395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selrinex.Radio97395.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                    // has an effect, which is to hide the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideLoadingIndicator();
                            break;
                    }
                }
            }
        }

     }

    /**
     * Maps AudioService broadcasts onto the controls, but ignores every broadcast while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playlistPlaying = isPlaylistPlaying();
            if (playlistPlaying)
            {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws IllegalArgumentException if the STATE extra is
                    // not a state name.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink and resets the seek bar and time to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            setPlayPauseVisibility(true);
                            if (blinker != null && timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;

                        // Stopped resets the bar and time and shows the play button. It blanks the
                        // title unless that already reads no_track, so the no_track text stays
                        // visible.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            setPlayPauseVisibility(false);
                            if (blinker != null && timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Playing goes through updatePlaybackUi, which restarts the
                        // once-per-second position updates.
                        case Playing:
                            updatePlaybackUi();
                            setPlayPauseVisibility(true);
                            if (blinker != null && timeView != null)
                            {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the time blink.
                        case Paused:
                            setPlayPauseVisibility(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                    }
                    // Every state change redraws the list, so row indicators follow the playback
                    // state.
                    BaseAdapter adapter = (BaseAdapter)Radio97395.this.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0. The time text is updated even when the
                        // seek bar cannot be found.
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackTitle = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A non-empty one is blanked while
                    // the service is stopped and a status other than no_track is shown, matching
                    // the Stopped branch above.
                    if (trackTitle == null || trackTitle.length() == 0)
                        trackTitle = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                    setTrackTitle(trackTitle);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action))
                {
                    // Error messages from the service replace the title line.
                    String errorString = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorString != null)
                        setTrackTitle(errorString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio97395 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Radio97395 mainActivity = this.activity;
        }
    }

    /**
     * Updates the seek bar and time from the service position once per second. It reposts itself
     * only while the service is playing, so a pause or stop ends the chain; updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means there is none, and the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void showToast(String text)
    {
        // Null or empty text shows nothing. The toast is created once and then only its text
        // changes.
        if (text != null && text.length() > 0)
        {
             if (toast == null)
                 toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
             if (toast != null)
             {
                 toast.setText(text);
                 toast.show();
             }
        }
    }

    /**
     * Each tick toggles the time view between VISIBLE and INVISIBLE; INVISIBLE keeps its space, so
     * the layout does not jump. Code that stops the blinker also sets the view VISIBLE, so it is
     * not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run()
        {
            if (timeView != null)
            {
                if (blinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updatePlaybackUi()
    {
        // Does nothing unless the service plays this playlist.
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is set only when titleView is null, which is the case after onStop and
                // playTrackAt clear it.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying() && timeView != null)
                {
                    // Removing the pending tick before posting a new one prevents a second update
                    // chain when this method runs again while playing.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");
            // Play and pause visibility are refreshed even when the service is not active.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // Asks the manager to read the saved JSON playlist; MAX_AGE_MILLISECS carries the allowed
        // age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.selrinex.Radio97395.PlaylistManager.action.LOAD", null, this, Radio97395_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97395_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.selrinex.Radio97395.PlaylistManager.action.SAVE", null, this, Radio97395_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97395_playlist.json");
        // The playlist travels through the manager's static slot rather than the intent, and is
        // written to the same file name that LOAD reads.
        Radio97395_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to the newly loaded playlist and hands it to the service.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist pl = audioService.getPlaylist();
            if (pl != null)
            {
                // Playlist.resetSeed is called before any comparison between the service's
                // playlist and the new one.
                Playlist.resetSeed();
                // When the service's list differs from the shown one, the new list must be the
                // same playlist as the service's, or the method returns without handing it over.
                // When they are equal, the index carry-over is skipped and only the state is
                // copied.
                if (!pl.isEqualTo(playlist))
                {
                    if (!pl.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by URI. For example, index 4 holding a different item leads to
                    // indexOf, and if that returns -1, to indexOfUri.
                    int currentTrack = pl.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(pl.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentAudio);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentAudio.getUri());
                        }
                        else
                            currentTrack = -1;
                    }
                    // An index that is still invalid, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // A service with no playlist simply receives the new one, and syncPlaylist runs after
            // it.
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void setPlayPauseVisibility(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // in every other case.
        boolean audio_playing = isPlaying && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (audio_playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (audio_playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String time)
    {
        // The time view is looked up lazily, so it is found even when called before onCreate's
        // controls are cached, and also after onStop.
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so the saved state and the no_track
        // comparisons see the text even when the title view is missing.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }
}
