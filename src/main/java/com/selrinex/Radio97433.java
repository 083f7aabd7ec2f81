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
 * Radio station list activity.
 */
public class Radio97433 extends SherlockListActivity
        implements View.OnClickListener {

    private static boolean autoplayEnabled = true;

    /**
     * These ids go to showDialog. Id 0 belongs to the DialogFactory dialog, so these must stay
     * different from it and from each other.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Picks the action bar background for the activity.
    private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

    // Token for the PlaylistManagerReceiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not resolved; onCreate resolves the theme once.
     */
    int themeId = -1;
    private CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    int trackInfoScrollY;        // saved scroll positions for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info request is pending. It is saved in the bundle and checked in
     * onCreate.
     */
    AudioItem trackInfoItem;     // the item we are getting info for
    TrackInfoTask trackInfoTask;

    private boolean playlistExpandable;                // true if the playlist has to be expanded by the playlist manager
    private boolean needsInitialLoad;                // true if we need to start playback when we have a playlist

    private boolean configRetained;    // true if we are restarting with retained config
    private Parcelable listState;            // list scroll position for orientation changes
    private MenuItem refreshMenuItem;        // progress indication
    /**
     * Set when progress is requested before the menu exists, and kept across rotation.
     */
    private boolean startProgressWhenReady;    // display progress after the action bar is set up
    private boolean needRefreshAction;
    // true if we need to show the refresh action item
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;

    // Playback and download control.
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop; together with serviceBound it decides whether
     * onStart binds.
     */
    private boolean bindPending = false;

    // Menu flags.
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = false;
    /**
     * The state the blinker sets on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there and may touch
     * dialogs.
     */
    private final Handler handler = new Handler();

    // The display rotation when the activity was created.
    private int displayRotation = -1;

    // Offset of the first list row within the playlist.
    private int listOffset;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView albumArtView;
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoadTask cacheLoader;

    // Updates the user interface while the playback position changes.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service is playing, so it stops once
            // playback stops. A position of -1 means the service has no position yet, and the
            // display then shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar and current time display.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Schedule the next update.
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view is present. With no seek bar, the
                        // time view carries the updater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update the current time display.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Schedule the next update.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private Playlist playlist;

    //region Activity lifecycle.

    /**
     * Called when the activity is first created. Sets up the content view and the controls,
     * restores the saved state and gets the playlist.
     *
     * @param savedInstanceState the previous state, if the activity is being recreated
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);


        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // The layout must be set before inflate. With NO_ID as the inflated id, the inflated
            // root keeps the id from its own layout.
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(View.NO_ID);

            View audioControlsView = audioControlsStub.inflate();
            if (audioControlsView == null) {
                audioControlsStub.setVisibility(View.GONE);
            } else {
                // This local hides the field of the same name. The field stays null until
                // setTrackTitle looks the view up.
                TextView trackTitleView = (TextView) audioControlsView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    // A parse failure leaves the layout's text color.
                    try {
                        trackTitleView.setTextColor(ColorParser
                                .parse("#bebebe"));
                    } catch (IllegalArgumentException ignored) {
                        // Keep the default color.

                    }
                }

            }
        }

        // Initialize the play, pause, and stop buttons.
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
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            int backgroundResId = actionBarHelper.resolve(this, "list");
            ThemeHelper.setupActionBar(actionBar, false, backgroundResId);
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }


        // Set up the list.
        ListView listView = getListView();
        // Long presses on rows open onCreateContextMenu.
        registerForContextMenu(listView);

        // Restore state on rotation.
        boolean restoringTrackInfo;
        // A non-null GettingTrackInfo or a true ShowingTrackInfo means the track info flow was
        // active. That also changes the playlist age limit below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request was in progress or its results were showing.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // The scroll key is written only while the dialog shows, so its absence restores to
            // the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Flags to set up the progress display.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Flags to let us know what we got for the playlist.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh start begins playback once the playlist is available.
        needsInitialLoad = savedInstanceState == null;

        // Check if we started a playlist load which has not yet completed.
        if (!Radio97433_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97433_track_types, R.array.Radio97433_track_files);

            if (playlistExpandable) {
                // Load the saved playlist through the playlist manager.
                needRefreshAction = true;        // make sure there is a refresh action
                // maxAge 0 is passed while the track info dialog is being restored; otherwise the
                // age limit is one day. 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;            // 1 day
                }
                loadPlaylist(maxAge);
            } else {
                // Static playlist, build it from the resources.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder("Radio97433/radio_playlist_464585_378700_97433")
                        .setResources(this, R.array.Radio97433_track_files,
                                R.array.Radio97433_track_titles,
                                R.array.Radio97433_track_descriptions,
                                R.array.Radio97433_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
                // Install it in the list view.
                refreshList(listView);
            }
        } else {
            // On recreation these flags came from the bundle, so they are computed again only on a
            // fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97433_track_types, R.array.Radio97433_track_files);
            }
            // The playlist manager broadcast will install the playlist.
            if (Radio97433_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume rocker controls music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        // Let the activity helper know about us.
        ActivityHelper.init(this);

        // Note the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called when our activity becomes visible. Binds the audio service and registers the
     * broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Retrieve the play mode setting from the preferences.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service if it's not bound already. This also starts the service.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            // BIND_AUTO_CREATE creates the service if needed. The PLAYER_TYPE value matches the
            // one the play button sends.
            Intent boundIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            boundIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(boundIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Install broadcast receivers if they are not already installed.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the receiver for the ringtone service results.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.selrinex.Radio97433.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Update the now playing display and start the updater if we are playing.
        refreshNowPlaying();
    }

    /**
     * Called when we return after being stopped. Picks up the playlist the playlist manager worked on.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-kept playlists need this. EXPANDED starts another expansion, SAVED reloads
        // the file with a one-day limit, and other states leave the list unchanged.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            // Check what the playlist manager did with the playlist.
            PlaylistStatus state = Radio97433_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // The playlist was saved, load it.
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list state, if available.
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

        // Save our state.
        savePosition();

        configRetained = false;

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Store the playlist details.
        if (playlistExpandable && !Radio97433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unhook the broadcast receivers if they are still installed.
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

        // Both start again after the next start: the blinker from onServiceConnected while still
        // paused, progressUpdater from refreshNowPlaying while playing.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clear the widget cache, the UI is no longer visible.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.onStop(this);

    }

    @Override
    protected void onDestroy() {

        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // A pending track info request ends with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Clean up the widgets.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * Called when the configuration changes. Notes that the configuration is retained.
     *
     * @return the default handling for this method
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Stays true from here until the next onPause.
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save state.
        super.onSaveInstanceState(outState);
        // The list state goes into the field as well as the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Are we getting track info?
        if (trackInfoItem != null) {
            // Yes, save what we need to restart it.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // If the dialog is showing, save its scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save info we may have retrieved so we can display it again.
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
        // Restore the state.
        super.onRestoreInstanceState(savedInstanceState);
        // onResume runs after this and applies the restored state.
        listState = savedInstanceState.getParcelable("listState");
    }
    //endregion


    //region Playlist management.

    private void expandPlaylist() {
        // The builder sets only folder and modes. The manager adds the tracks from the resource
        // ids in the extras.
        Intent intent = new Intent("com.selrinex.Radio97433.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97433_PlaylistManager.class);
        final Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97433/radio_playlist_464585_378700_97433")
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (newPlaylist != null) {
            // The playlist is handed over through the static setter before the service starts, so
            // the manager finds it when it runs.
            Radio97433_PlaylistManager.setLoadedPlaylist(newPlaylist);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97433_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97433_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97433_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97433_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97433_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        } else {
            // We can't enqueue the work.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    private void refreshList(ListView listView) {
        if (listView != null) {
            // The adapter is created once; later calls swap its playlist so the list keeps the
            // same adapter.
            if (getListAdapter() == null) {
                // Create a playlist adapter for the track list.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97433));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the selection from the saved state.
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                // These preferences are written by savePosition; both default to 0, which is the
                // top of the list.
                int selection = state.getInt("listIndex", 0);
                int position = state.getInt("listTop", 0);
                getListView().setSelectionFromTop(selection, position);
            }

            // Start playing the first item.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean same_tracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same_tracks)) {
                    // Not playing. Start the first track in this playlist.
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Expects the adapter to be installed and index to lie within it, because the item is read
     * from the adapter. The service gets our playlist and is reset, and the play intent carries
     * the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            // Start the track playing.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clear our cache of widgets in case they changed.
            trackTitleView = null;
            // Make sure we're bound.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh the now playing display.
                refreshNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // See if we really selected an item.
        int index = listOffset + position;
        if (index >= 0)
            playTrack(index);

        super.onListItemClick(l, v, position, id);
    }

    /**
     * The mode goes to the service, the local playlist and preferences, stored as the enum name. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the repeat mode in the audio service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode in the local copy too.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the new value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service's playlist object is changed directly. If the service shares our object, the
     * same list is set twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setShuffleMode(shuffleMode);
        }

        // note the new mode in the preferences
        SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Now save the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The shuffle mode comes from the playlist, then the audio service, and is sequential
        // otherwise.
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
        return Playlist.RepeatMode.valueOf(getSharedPreferences(
                "com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Stores the first visible row and its top edge in pixels, so a row 12 scrolled 30 px above
     * the top saves 12 and -30. setSelectionFromTop(12, -30) brings back the same view.
     */
    private void savePosition() {

        // Note the current view position.
        int index = getListView().getFirstVisiblePosition();
        View top = getListView().getChildAt(0);
        int position = (top == null) ? 0 : top.getTop();

        // Save the data.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", position);
                if (playlist != null) {
                    // Save the playlist state.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    // Save the current track on the list.
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * and playback state where the service plays the same playlist.
     *
     * @param newPlaylist the playlist to install
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Works only when both the service and the new playlist exist; otherwise nothing changes.
        // If the service has no playlist, the new one goes in directly. If the service plays a
        // list that is neither equal to ours nor the same playlist, the method returns early and
        // leaves the service alone. Callers assign the field playlist to newPlaylist first, so the
        // isEqualTo test compares against the incoming list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.resetSeed();

                if (!audioPlaylist.isEqualTo(playlist)) {
                    // Leave the service alone if it plays another playlist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                        } else {
                            index = -1;
                        }
                    }
                    // If there is a valid index at this point, use it.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied before setPlaylist and reset, so the installed list
                // starts out agreeing with what the service is doing.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }
    //endregion

    //region Tool and Status bar menus.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create the options menu with the default options.
        MenuInflater menuInflater = getSupportMenuInflater();
        // The share item is removed unless the share provider is on. The refresh item is found
        // after the default menu is inflated as well.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            // Set up a share history filename for the share provider and get the share intent.
            final String HISTORY_FILE = "share_history.xml";
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName(HISTORY_FILE);
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);

        // Add an indeterminate progress view if we have a refresh button on the menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is shown here.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items not handled here go first to ThemeHelper and then to the superclass.
        boolean handled = false;

        switch (menuItem.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh expands the playlist again.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                // Present a share dialog of the type the user selects.
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Shuffle mode off, just play the list in sequence.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat mode for a single track.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat mode for all tracks.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // There is no current track to go to in this list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // If we didn't handle it here, it could be a theme item.
        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, menuItem);
            handled = handled || super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu comes from the list registered in onCreate, so menuInfo is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo selection = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = selection.position;

        // Make sure we got a valid track from the list.
        position += listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Set the track title as the menu title.
                menu.setHeaderTitle(item.getTitle());
                // The group id selects the action and the item id carries the list position. Track
                // info uses group FIRST + 5, the same value the handler switches on.
                menu.add(CONTEXT_MENU_ACTION_TRACK_INFO, selection.position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Use a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the things you can do with the selected item.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(ContextMenu.FIRST, selection.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ContextMenu.FIRST + 1, selection.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ContextMenu.FIRST + 2, selection.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ContextMenu.FIRST + 3, selection.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;

        // Context menu actions are in the group ID, the list position in the item ID.
        int itemId = item.getItemId();
        // INVALID_POSITION marks items that do not belong to a list row; those go to the
        // superclass.
        if (itemId != AdapterView.INVALID_POSITION) {
            // Get the actual selected item index in the playlist.
            int index = itemId + listOffset;
            switch (item.getGroupId()) {
                case ContextMenu.FIRST:    // set ringtone
                    if (ringtoneMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case ContextMenu.FIRST + 1:    // set notification sound
                    if (notificationMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case ContextMenu.FIRST + 2:    // set alarm sound
                    if (alarmMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case ContextMenu.FIRST + 3:    // share
                    if (shareMenuEnabled) {
                        Intent shareItemIntent = null;
                        // See if the playlist is available.
                        if (playlist != null) {
                            // See if we got a valid item from the playlist list view.
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String text = describeItem(shareItem);
                                if (text.length() == 0) {
                                    // Use the title of the current theme.
                                    String theme = ThemeHelper.getAppName(this, themeId);
                                    text = getString(R.string.listening_to, theme);
                                }

                                // Set up and send a share intent.
                                shareItemIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareItemIntent.setType("text/plain");
                                shareItemIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareItemIntent != null)
                            startActivity(shareItemIntent);
                    }
                    break;

                case ContextMenu.FIRST + 5:    // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.getType().isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case ContextMenu.FIRST + 10:    // download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable()
                                && !downloadItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadItem.getUri(), false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selrinex.extra.FROM_URI", downloadItem.getUri());
                            downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case ContextMenu.FIRST + 11:    // download without playing
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable()
                                && !downloadItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(downloadItem.getUri(), false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selrinex.extra.FROM_URI", downloadItem.getUri());
                            downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                case ContextMenu.FIRST + 12:    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playbackItem = playlist.getItem(index);
                        if (playbackItem != null) {
                            audioCacheService.cancelDownload(playbackItem.getUri());
                        }
                    }
                    break;

                case ContextMenu.FIRST + 13:
                    playTrack(index);
                    break;

                case ContextMenu.FIRST + 14:
                    playTrack(index);
                    break;

                case ContextMenu.FIRST + 15:    // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case ContextMenu.FIRST + 16:    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case ContextMenu.FIRST + 17:    // restart from the beginning
                    if (audioService != null && playlist != null) {

                        // See if we are already playing the item.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlist.isCurrentIndex(index);
                        boolean sameItem = samePlaylist && isCurrentTrack;
                        boolean canStart = false;
                        if (sameItem) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(index), 0);
                            }
                            canStart = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(index), 0);
                                canStart = true;
                            }
                        }

                        // Update the view if we are able to start playing this track.
                        if (canStart) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ContextMenu.FIRST + 18:    // delete from cache
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selrinex.extra.FROM_URI", playlistItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Flag to avoid restoring it when we're going away.
    boolean showingTrackInfo;

    /**
     * Managed dialogs are created once per id and reused until removeDialog. DIALOG_GET_TRACK_INFO
     * is removed after every request, so each request gets a fresh progress dialog.
     * DIALOG_TRACK_INFO is kept, so onPrepareDialog refills its reused view before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                // Set up the track info view.
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK keeps a later recreation from bringing
                                // the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel by back key or outside touch clears the flag in the same
                                // way as OK.
                                showingTrackInfo = false;
                            }
                        })

                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Define the dialog to use while we're getting the track info.
                final ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The task and item are dropped together with the dialog, so a late result
                        // has nothing pending to attach to.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = infoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For DIALOG_GET_TRACK_INFO this is where the
     * retrieval task starts, so every showing of the progress dialog begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Set up the dialog before showing it.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Set up the track info dialog.
            if (showingTrackInfo && trackInfoView != null) {

                // Update the title.
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update the artist.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // Update the album.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                // Update the year.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                // Update the Shoutcast status.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                // Update the description.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scroll to the previous position when the layout is complete.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Before layout the
                            // scroll view has no content height, and the restored offset would
                            // have nothing to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Set up and start the track info retriever.
            if (trackInfoItem != null) {
                // Streams get their details from the server as Shoutcast metadata. Other items get
                // title tags from an asset or from the remote file.
                if (trackInfoItem.getType().isLiveStream()) {
                    // It's a stream, get the Shoutcast metadata from the server.
                    final AudioItem item = trackInfoItem;
                    MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                        @Override
                        public void onMetadata(ShoutcastInfo info) {
                            // Remove the progress dialog and reset it for next time.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;

                            // ShoutcastInfo.none() is compared by reference as the "no metadata"
                            // result, just like null.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                // With a description, the title becomes title, two line separators
                                // and description, which leaves one blank line between them.
                                String lineTerminator = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0)
                                    trackInfoTitle = item.getTitle() + lineTerminator + lineTerminator +
                                            info.getSongTitle();
                                else
                                    trackInfoTitle = item.getTitle();

                                // A status of 0 reads as offline and any other value as online.
                                // The listener, peak, maximum and bitrate lines follow, one per
                                // line.
                                trackInfoShoutcast =
                                        ((info.getStatus() != 0) ? getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline)) + lineTerminator +
                                                getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                                                        info.getUniqueListeners()) + lineTerminator +
                                                getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lineTerminator +
                                                getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lineTerminator +
                                                getString(R.string.metadata_bitrate, info.getBitrate());
                            } else {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }

                            // Set up the rest of the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;
                            // Display the track info.
                            showingTrackInfo = true;
                            trackInfoTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Start the process of getting the Shoutcast metadata.
                    MetadataTask task = new MetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(trackInfoItem.getUri());
                } else {
                    // This is an audio track, see if the audio attributes are available.
                    final AudioItem item = trackInfoItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Remove the progress dialog.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoItem = null;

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

                            // Display the track info.
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // See if the track is a local asset.
                    if (item.isAsset()) {
                        // Get the metadata asynchronously.
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // The asset path is relative to the playlist folder, if there is one.
                            String fileName = item.getUri();
                            String folderName = (playlist != null) ? playlist.getFolder()
                                    : "Radio97433/radio_playlist_464585_378700_97433";
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch below then shows the title and description
                            // without tags.
                            AssetFileDescriptor desc = getAssets().openFd(fileName);
                            task.execute(desc);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Show what we know about the track.
                            if (handler != null) {
                                // The dialog changes are posted because this runs inside
                                // onPrepareDialog. Removing and showing dialogs must wait until
                                // the current showDialog call has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        // Display the track info.
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get the metadata asynchronously in the background from a remote URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // There is no item to get info for.
                if (handler != null) {
                    // With no item to look up, the progress dialog is removed after it has been
                    // shown, and a toast explains why.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Let the user know something happened.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Radio97433.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

    //endregion

    //region Context menu operations and sharing.

    /**
     * Indicates whether the phone is capable of making calls.
     *
     * @return true if the phone is capable of making calls
     */
    private boolean isPhoneCapable() {
        // A missing telephony service counts as capable, so a device can be refused only when it
        // reports no phone type.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handle the "ringtone" context menu call.
     *
     * @param position the playlist position of the item
     * @param type     the ringtone/notification/alarm type
     */
    private void setRingtone(int position, int type) {
        // External storage must be mounted. Stream items and ringtones on devices without a phone
        // are refused with a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Get the currently selected item.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // See if we can set a ringtone from the item.
                    if (item.getType().isLiveStream()) {
                        // We can't set ringtones for live streams.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // We can't set a ringtone on a device with no phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the selected item as a ringtone in the background.
                        Intent intent = new Intent(Radio97433.this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the given ringtone type.
     *
     * @param type the type of ringtone
     * @return the localized sound type name
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other type throws
        // IllegalArgumentException.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Prepares a share intent. If we are currently playing, we share what is playing,
     * else the current playlist item. Otherwise, we share the theme name.
     *
     * @return sharing intent
     */
    private Intent buildShareIntent() {
        // Sources are tried in this order: the service's track name unless it is the no_track
        // text, plus the URL; then the current playlist item; then the theme name.
        String text = "";
        if (audioService != null && audioService.isActive()) {
            // Found a current track.
            String itemName = audioService.getNowPlayingText();
            if (itemName != null && itemName.length() > 0 && !itemName.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, itemName);
            }
            // If the item has a URL, copy that too.
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
                // Add the URL after a space.
                if (text.length() > 0)
                    text = text + " ";
                text = text + currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Try to describe the current playlist item.
            text = describeItem(playlist.getCurrentItem());
        }

        // If we still don't have a text, use the theme name.
        if (text.length() == 0) {
            String theme = ThemeHelper.getAppName(this, themeId);
            text = getString(R.string.listening_to, theme);
        }

        // Set up the share intent.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        return intent;
    }

    /**
     * Describe the given item by title and metadata, or by URL.
     *
     * @param item the AudioItem to describe
     * @return the descriptive string
     */
    private String describeItem(AudioItem item) {
        // For title "T", artist "A", no album and year "Y", the text is "T (A, Y)", then a space
        // and the URL if there is one. With no title, the URL is used alone. The result is always
        // wrapped in listening_to.
        String text = "";
        if (item != null) {
            String name = item.getTitle();
            if (name != null && name.length() > 0) {
                // Use the title plus metadata.
                text = name;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Append the available metadata in parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // If the item has a URL, copy that too.
                if (item.hasShareableUri())
                    // Add the URL after a space.
                    text = (text.length() > 0 ? text + " " : text) + item.getUri();
            } else {
                // Use the URL instead.
                String url = item.getUri();
                if (url != null && url.length() > 0)
                    text = item.getUri();
            }
        }

        return getString(R.string.listening_to, text);
    }

    //endregion

    //region Play/Pause control and playlist management
    @Override
    public void onClick(View v) {
        // Play installs our playlist in the service, resets it and plays the current index, or 0
        // with no playlist. Previous and next go to the service only when it plays our list;
        // otherwise they move the local index and redraw the list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.selrinex.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {

                // If the service plays our playlist, go back there, otherwise in the local playlist.
                if (isPlayingOurPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // If the service plays our playlist, advance there, otherwise in the local playlist.
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle_box) {
                // Toggle the shuffle mode setting. This will also show the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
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
                    default:
                        break;
                }
            }
        }
    }
    //endregion

    //region Action bar progress management.

    private void showRefreshProgress() {
        // Install progress on the refresh options indicator.
        if (refreshMenuItem != null) {
            // This sets startProgressWhenReady to false, so onCreateOptionsMenu does not start the
            // spinner a second time.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // There is no menu item yet, show the progress when the menu is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu created later does not start a spinner.
     */
    private void hideRefreshProgress() {
        // Stop progress on the refresh options indicator.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    //endregion

    //region Activity helpers.

    private void refreshNowPlaying() {
        // Works only while the service plays our list. The title is set only when no title view is
        // cached, and the updater starts only while playing.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                // If we're playing, start the progress updater in place of an earlier one.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Update the buttons.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selrinex.Radio97433.PlaylistManager.action.LOAD", null,
                this, Radio97433_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97433_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97433.PlaylistManager.action.SAVE", null,
                this, Radio97433_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97433_playlist.json");
        // This uses the same static handoff as expandPlaylist; the manager saves whatever playlist
        // is set there.
        Radio97433_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the play or the pause button, depending on the play state.
     *
     * @param isPlaying true if playback is active
     */
    private void updateControls(boolean isPlaying) {
        // We can only indicate something is playing if it is our playlist.
        boolean playing = isPlaying && isPlayingOurPlaylist();
        // Play and pause are never shown together, and pause shows only while our list is playing.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One toast is reused, so a new message replaces the old one at once.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, and it is saved in the bundle.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Must equal the track info case, ContextMenu.FIRST + 5, in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_ACTION_TRACK_INFO = ContextMenu.FIRST + 5;
    //endregion

    //region Broadcast receivers.

    /**
     * Processes updates from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only process if the service is playing our playlist.
            String broadcastAction = intent.getAction();

            // Every broadcast is ignored unless the service plays our playlist. The STATE extra
            // must name a PlaybackState constant, or Enum.valueOf throws.
            if (isPlayingOurPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                    String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
                    int type = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            // If we are blinking, stop and make the text fully visible again.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            // Playback started, turn on time updater and button state.
                            refreshNowPlaying();
                            updateControls(true);
                            // If we are blinking, stop and make the text fully visible again.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updateControls(false);
                            // Blink the current time.
                            if (blinker != null)
                                blinker.start();
                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again here.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            // If we are blinking, stop and make the text fully visible again.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Clear the current track from the now playing area.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                    // The playback position changed.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // Just update the current time.
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {

                    // The audio service has a new now playing text.
                    String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // blanked.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {

                        // Don't show the text while the service is stopped.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
                    // Nothing to do.
                } else if ("com.selrinex.broadcast.ERROR".equals(broadcastAction)) {
                    String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the results from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report.
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report.
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // samePlaylist is computed against the old playlist before the field is replaced
            // below. It becomes false when there is no service or when the service plays a
            // different list, so a true value at the install step always means audioService is
            // non-null.
            boolean samePlaylist = true;
            if ("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded, use it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Grab the loaded playlist.
                Playlist intentPlaylist = Radio97433_PlaylistManager.getLoadedPlaylist();
                if (intentPlaylist != null) {

                    // The loaded playlist arrives through the manager's static handoff, not
                    // through the intent. Repeat is forced OFF and shuffle comes from
                    // getShuffleMode, matching how onCreate builds the static list.
                    playlist = intentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    // The steps run in this order: service update, list refresh, save back, and
                    // then reinstall when the service was on our old list. refreshList may start
                    // track 0 on a fresh start, so it must see the new playlist first.
                    updateServicePlaylist(playlist);

                    refreshList(getListView());

                    savePlaylist();

                    // Reinstalling resets the service onto the new object, so it stops holding the
                    // replaced one.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    refreshNowPlaying();
                    // If the audio service is paused, blink the current time.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, have the playlist manager expand it.
                expandPlaylist();
            } else if ("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded in the manager, so use it.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Grab the expanded playlist.
                Playlist intentPlaylist = Radio97433_PlaylistManager.getLoadedPlaylist();
                if (intentPlaylist != null) {

                    playlist = intentPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    updateServicePlaylist(playlist);

                    refreshList(getListView());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // Progress is hidden even when no expanded playlist arrived, so the spinner cannot
                // be left running.
                hideRefreshProgress();

            } else if ("com.selrinex.Radio97433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selrinex.Radio97433.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws on
                    // any other name.
                    PlaylistStatus error = PlaylistStatus.valueOf(name);
                    switch (error) {
                        case ERROR_EXPANDING:
                            // Failed to expand the playlist, remove progress.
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
     * Receiver for the audio cache service; ignores its broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97433 activity;

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Asynchronous task which brings the cache states of the playlist items in line with
     * the saved files and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Radio97433 activity;

        /**
         * The list is redrawn only when an update happened and the task was not cancelled, so a
         * stopped activity is not touched.
         */
        @Override
        protected void onPostExecute(Object result) {
            // If the list changed, refresh it.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // When keepDownloaded() is false, exists stays false, and every item marked as
                // saved is released from the cache.
                boolean clearCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // See if we have a current item to update.
                    boolean currentItemValid = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // markCached is used only together with currentItemValid, so the
                    // AudioItem.empty() value for another playlist never changes any state.
                    AudioItem currentItem = (currentItemValid) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    // Cancellation is checked between items, so cancel(true) in onStop ends the
                    // loop at the next item.
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.getUri();
                            boolean markCached = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isComplete()) {
                                    // There is a saved file, check for existence.
                                    boolean exists = false;
                                    if (clearCache && activity.audioCacheService != null) {
                                        if (url != null && url.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(url);
                                            exists = new File(cachePath).exists();
                                        }
                                    }
                                    // We don't have a saved file, release the item from the cache.
                                    if (!exists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        updated = true;
                                    }
                                }
                                // See if we need to start downloading.
                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // Automatic download starts only for QUEUED items that are
                                // downloadable and are not streams.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark survives only on the service's
                                    // current item in our playlist; every other one is set to
                                    // STOPPED.
                                    boolean playing = currentItemValid;
                                    if (!playing || !markCached) {
                                        // Not the current track of the audio service, set it to stopped.
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. When the service is idle the
                            // mark is left as it is.
                            if (currentItemValid && markCached) {
                                // Set the cache state from the audio service state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service yet, just check for the presence of saved cache items.
                    int listSize = activity.playlist.size();
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.getUri();
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isComplete()) {
                                    // There is a saved file, check for existence.
                                    boolean exists = false;
                                    if (clearCache && activity.audioCacheService != null) {
                                        if (url != null && url.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(url);
                                            exists = new File(cachePath).exists();
                                        }
                                    }
                                    // We don't have a saved file, release the item from the cache.
                                    if (!exists) {
                                        activity.audioCacheService.setSaved(url, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result is unboxed in onPostExecute.
            return new Boolean(updated);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible, so blinking ends in
            // either state.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    //endregion

    //region AudioService binder callback

    /**
     * Called when the system binds to the AudioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the binding finishes and sets up the service reference before anything reads
        // it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;

            // Update the user interface.
            refreshNowPlaying();

            // If the service is paused, start the blinker.
            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // The service has no playlist, install ours.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                } else {
                    // Make sure the current playlist reflects the service playlist.
                    if (playlist.matches(audioPlaylist)) {
                        // The local field and the service now share one playlist object.
                        playlist = audioPlaylist;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = ((PlaylistAdapter) getListAdapter());
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Start the first track on a fresh start.
                if (needsInitialLoad) {
                    boolean same_tracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same_tracks)) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // The connection with the service was unexpectedly lost.
            serviceBound = false;
        }
    };

    /**
     * Called when the system binds to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Sets the cache service reference and flag before asking for the cache file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;

            // The cache file name is passed as the service's first request after the connection.
            audioCacheService.requestItem("Radio97433_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;

    //endregion

}
