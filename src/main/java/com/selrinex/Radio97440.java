/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, mirroring
 * the service's state in the play and pause buttons, title, time text and seek bar. The playlist
 * is built from string-array resources in onCreate, or, when it is expandable, loaded or expanded
 * by Radio97440_PlaylistManager. PlaylistManagerReceiver turns the manager's broadcasts into a new
 * playlist and pushes it to the service and the list adapter. onStart binds the service and
 * registers the receivers, and onStop undoes both, so service broadcasts reach the screen only
 * between those calls. Context-menu actions set ringtones, share text, manage cached files and
 * fetch track info for a dialog whose fields survive configuration changes.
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
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio interface and playback control.
 */
public class Radio97440
    extends SherlockListActivity
    implements View.OnClickListener
{

    /**
     * Sets up the controls, buttons and themed action bar, then restores track-info and refresh
     * state from a saved bundle. It gets a playlist in one of three ways. An expandable playlist
     * is requested from the manager service. A non-expandable one is built right away from
     * resources. When the manager is already loading or expanding, the playlist field stays unset
     * so PlaylistManagerReceiver can fill it when that work finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The stub is replaced by the radio_controls layout, and setInflatedId(View.NO_ID) means
        // the inflated root gets no id of its own. If inflation returns null the stub is hidden
        // and no title color is applied.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
            else {
                TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    // A bad color string surfaces as IllegalArgumentException; catching it leaves
                    // the layout's own color in place instead of aborting onCreate.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // Keep the default text color.
                    }
                }
            }
        }

        // Each button field may already hold a view from an earlier lookup (updateControls fills
        // play and pause lazily too), so it is searched only when null. A button missing from the
        // layout is simply not wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // -1 marks the theme as not yet resolved. Once set, the value is reused by onStart for the
        // action bar theme and by the share text for the app name.
        if (actionBarColor == -1) {
            actionBarColor = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // sActionBarHelper is static, so one resolver instance is shared by every instance of
            // this activity.
            ThemeHelper.setupActionBar(actionBar, false, sActionBarHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, actionBarColor);
        }

        ListView listView = getListView();
        // Registering the list is what routes long presses to onCreateContextMenu and
        // onContextItemSelected below.
        registerForContextMenu(listView);

        // Restore the track info state after a configuration change.
        boolean startedTrackLoading = false;
        // Every key read here is written by onSaveInstanceState. Missing keys come back as false,
        // null or 0, which leave the dialog closed, no fetch pending and the dialog scroll offset
        // at the top.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // If we were in the process of loading track info, we don't need to restart.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // startedTrackLoading is used only to lift the playlist age limit further down,
            // alongside showingTrackInfo.
            startedTrackLoading = (pendingTrackItem != null);

            // Show the track info after we have restored the dialog views.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Scroll the dialog after it opens.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status line through setTrackTitle writes it back to statusText and
            // puts it into the title view inflated above.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady records that the refresh spinner was requested before the
            // options menu existed. onCreateOptionsMenu reads it and shows the spinner then.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // firstLaunch lets refreshList or onServiceConnected, whichever first has both a playlist
        // and the service, auto-play track 0 once. A recreated activity with a bundle never
        // auto-plays, because both paths test this flag.
        firstLaunch = (savedInstanceState == null);

        // When the manager is idle, this activity starts the load itself. Otherwise a result
        // broadcast is expected, and only the refresh state is prepared here.
        if (!Radio97440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97440_track_types, R.array.Radio97440_track_files);

            // needRefreshAction keeps the Refresh item in the options menu; choosing it calls
            // expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Download the configured playlist, but no more than once a day.
                long maxAge = 86400000L;

                // A track-info dialog being restored, or a fetch in flight, replaces the one-day
                // limit with 0 before the load is requested.
                if (showingTrackInfo || startedTrackLoading) {
                    // A dialog is about to be shown, so load the playlist without an age limit.
                    maxAge = 0L;
                }

                // The limit travels to the manager as the MAX_AGE_MILLISECS extra. The default
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from four string arrays: files,
                // titles, descriptions and types. The same folder string is later used as the
                // asset path prefix for track info.
                PlaylistBuilder builder = new PlaylistBuilder(this);

                // At this point neither the playlist field nor audioService is set (the service is
                // bound in onStart), so getShuffleMode yields SEQUENTIAL and repeat starts OFF.
                playlist = builder
                    .setFolder("Radio97440/radio_playlist_464585_378700_97440")
                    .setResources(this,
                            R.array.Radio97440_track_files,
                            R.array.Radio97440_track_titles,
                            R.array.Radio97440_track_descriptions,
                            R.array.Radio97440_track_types)
                    .setLoadMode(LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(this.getClass().getName())
                    .build();
                // refreshList creates the adapter on this first call. With audioService still null
                // the auto-play branch is skipped here, and onServiceConnected performs it later.
                refreshList(listView);
            }
        }
        else {
            // A local playlist exists, so use it.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is recomputed from the
                // resources. After a restore, the bundled values read above are kept.
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio97440_track_types,
                                R.array.Radio97440_track_files);
                needRefreshAction = playlistExpandable;
            }

            // See if there is a download in progress to update the refresh action status.
            if (Radio97440_PlaylistManager.isExpanding(this)) {
                // If the refresh menu item does not exist yet, this only sets
                // startProgressWhenReady, which onCreateOptionsMenu acts on.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        // rotation keeps the display rotation seen at creation and stays -1 when no display is
        // returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binding and receiver registration happen here so they pair with the teardown in onStop. The
     * closing updateNowPlaying does nothing while audioService is null, so the first real refresh
     * comes from onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarColor);

        // Get the type of player we should be using.
        playerType = PodcastPreferences.getPlayMode(this);

        // Start and bind to the service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bindService while one is pending, and the
            // connection callback sets serviceBound. onStop clears both flags after unbinding.
            serviceBinding = true;

            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            // The same player-type value 3 is also sent with the play intent built in onClick.
            intent.putExtra(Radio97440.EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the event receivers for the broadcasts sent by the services.
        if (audioReceiver == null) {
            // Only actions listed in this filter reach AudioServiceReceiver, and onReceive
            // compares against the same strings, so adding a broadcast requires editing both
            // places.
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

        // SetRingtoneReceiver accepts the ringtone service's success and error results but shows
        // no feedback for either.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's load, not-loaded, saved, expanded and error results are applied by
        // PlaylistManagerReceiver. A broadcast sent while no receiver is registered does not reach
        // this activity.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the title, time and buttons if the service was already connected from an
        // earlier start.
        updateNowPlaying();
    }

    /**
     * Called after onStop() when the activity is getting started again.
     */
    @Override
    protected void onRestart()
    {
        // Runs before onStart when the activity comes back from the stopped state. For an
        // expandable playlist, a manager status of EXPANDED requests expansion again, and SAVED
        // reloads the file with the same one-day limit as onCreate. Other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Radio97440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list position before the user started another activity.
        if (listState != null) {
            // listState comes from onRestoreInstanceState or onSaveInstanceState. Applying it and
            // then clearing it restores the scroll position exactly once.
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    /**
     * LifecycleHelper sees the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // LifecycleHelper is notified before the framework pause and before the preferences are
        // written.
        LifecycleHelper.onPause(this);

        super.onPause();

        // The scroll position, repeat mode and current index are written to this activity's
        // private preferences on every pause.
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds without stopping the service, unregisters all
        // three receivers and stops the time-display timers.
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable && !Radio97440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A cancelled AsyncTask runs the empty onCancelled instead of onPostExecute, so the
        // adapter is not refreshed. Nulling the field lets a new task be created later.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service but don't stop it.
        if (serviceBound) {
            // Unbinding leaves the service running if it was started with startService, as every
            // play request is. audioService keeps its reference until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver field is nulled after unregistering so onStart creates and registers a
        // fresh one.
        if (audioReceiver != null) {
            // Stop tracking.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Stop tracking.
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Stop tracking.
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both start again after the restart: the blink from onServiceConnected while still
        // paused, progressUpdater from updateNowPlaying while playing.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (timeView != null) {
            // The time view is forced visible because the blink may have stopped on an invisible
            // frame.
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached title and seek bar makes later calls find them again. A null
        // titleView also lets updateNowPlaying rewrite the title after a restart.
        titleView = null;
        seekBar = null;

        // Hiding the spinner also clears startProgressWhenReady, so a stale request is not honored
        // on the next menu creation.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        // LifecycleHelper is told first, then the track-info fetch is cancelled and forgotten
        // together with its pending item. The service is kept running, only this reference is
        // dropped, and the album art drawables are released.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Keep the player service running.
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag to false.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Save the list selection position so we can return to this position if we
     * come back later.
     */
    private void savePlaybackPosition()
    {
        // Saves the first visible row and its top pixel offset; refreshList passes the same pair
        // to setSelectionFromTop. Example: row 12 scrolled 30 px above the list top gives
        // listIndex 12 and listTop -30. An empty list gives 0 and 0.
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                // The key playerState holds the repeat mode's enum name, such as OFF, and
                // currentTrack holds the playlist's current index, -1 when none.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getRepeatMode().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit() writes synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * Captures everything onCreate restores: list scroll, pending fetch item, dialog visibility
     * and fields, refresh flags and status line. listState is also kept in the field, so onResume
     * can restore scroll when the activity returns without being recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The pending item is written only while a fetch is outstanding. Its absence reads back as
        // null in onCreate, so no fetch is considered in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the current scroll position in the dialog.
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Called after onStart; the list state saved here is applied later in onResume.
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager service to rebuild and then save the playlist. A playlist carrying only the
     * folder and modes goes through the manager's static setLoadedPlaylist. The four array
     * resource ids and the JSON file name go as extras. The refresh spinner keeps running until
     * PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97440.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97440_PlaylistManager.class);

        // Include the track resource IDs so the service can update and reformat
        // the playlist.
        Playlist pl = new PlaylistBuilder(this)
            .setFolder("Radio97440/radio_playlist_464585_378700_97440")
            .setLoadMode(LoadMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(this.getClass().getName())
            .build();

        // If the builder returns null, no request is sent; the user gets a toast and the list is
        // redrawn from the current playlist.
        if (pl != null) {
            // The playlist object travels through a static slot on Radio97440_PlaylistManager, not
            // through the intent.
            Radio97440_PlaylistManager.setLoadedPlaylist(pl);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97440_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97440_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97440_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97440_track_types);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97440_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            ListView listView = getListView();
            refreshList(listView);
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist. It
     * then restores the saved scroll pair, defaulting to row 0 and offset 0. On a first launch
     * with both playlist and service ready, it starts track 0 when the service is stopped, or
     * paused on a different playlist.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {

            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                                                    playlist,
                                                    R.layout.audio_list_row_radio97440));
            }
            else {
                // This class only ever installs a PlaylistAdapter, which is what makes the cast
                // hold.
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // setSelectionFromTop uses the pair saved by savePlaybackPosition, so the list
                // reopens at the same row and pixel offset.
                getListView().setSelectionFromTop(listIndex, listTop);

                // Ignore the player state.
            }

            if (firstLaunch && playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(pl);
                // A service that is playing, or is paused on this same playlist, is left alone, so
                // returning to the screen does not restart audio.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Play the first track immediately.
                    playTrack(0);
                }
                firstLaunch = false;
            }
        }
    }

    /**
     * Marks position as current, gives the whole playlist to the service and sends the play action
     * with TRACK_INDEX. If the service is not bound yet, the same intent is also used to bind it.
     * The current index changes even when the method then stops early because the adapter has no
     * item at that row or the service reference is null.
     */
    private void playTrack(int position) {
        // Remember the selected track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, not the playlist, so position must be a row the
        // adapter holds; a null item ends the call.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updateNowPlaying rewrite the title from the
            // service's now-playing text.
            titleView = null;

            // When still unbound, binding with this intent lets onServiceConnected refresh the
            // display. When bound, the display is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * playlistOffset maps a list row to a playlist index; with its default of 0 the row number is
     * the index. A negative index is ignored, and the framework handler runs in every case.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackIndex = playlistOffset + position;

        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the com.selrinex.AudioActivity preferences. getRepeatMode reads that value
     * when a loaded playlist arrives. A null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle is set on the local playlist and separately on the service's playlist object, since
     * the two can be different instances. The mode name is kept under PLAYLIST_MODE in the same
     * preferences file.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.setShuffleMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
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
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists; no preference is read.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name. In
        // this class the stored value only comes from mode.name() in setRepeatMode.
        return RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity",
            Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Inflates the radio menu and then the default menu into the same Menu. The share item is
     * removed unless showShareAction (false by default) is set. The refresh item is kept only when
     * needRefreshAction is true, and in that case a parked spinner request is honored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The ShareActionProvider receives its intent once, at menu creation, so the
                // shared text reflects the now-playing state at that moment.
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles items from both menus, and anything unmatched or not marked handled goes to
     * ThemeHelper and then to the framework. The shuffle items change the mode but leave handled
     * false, so they also reach those handlers. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.refresh: {
                // Get the updated list of audio files.
                handled = true;
                // Saving the scroll position first lets refreshList restore it once the expanded
                // playlist replaces the list.
                savePlaybackPosition();
                expandPlaylist();
            }
            break;

            case R.id.share: {
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // This item only shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }

        if (!handled) {
            // Check to see if the item is from the theme helper menus.
            handled = ThemeHelper.handleOptionsItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * True only when both references exist and the service's playlist is the same playlist as the
     * local one. The receivers, updateNowPlaying and updateControls use it to ignore another
     * playlist's playback.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = (audioService != null && playlist != null)
            ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        return isPlayingPlaylist;
    }

    /**
     * Each item's id is the adapter row (info.position), not the playlist index;
     * onContextItemSelected adds playlistOffset to recover the index, and the group id selects the
     * action. A row with no valid playlist index gets no header and no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int trackIndex = info.position + playlistOffset;

        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(GROUP_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs its flag and a phone radio; notification and alarm sounds need only their
        // flags. All three flags are false by default, while share defaults to true.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_MENU_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_MENU_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(GROUP_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids select the action in onContextItemSelected, so each value must stay distinct. This
     * class adds only groups 1, 2, 3, 4 and 6 to the menu.
     */
    private static final int GROUP_MENU_RINGTONE = 1;
    private static final int GROUP_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_MENU_ALARM_SOUND = 3;
    private static final int GROUP_MENU_SHARE = 4;
    private static final int GROUP_MENU_TRACK_INFO = 6;
    private static final int GROUP_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_MENU_DOWNLOAD = 12;
    private static final int GROUP_MENU_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_MENU_PLAY_FROM_START = 14;
    private static final int GROUP_MENU_PLAY_FROM_POSITION = 15;
    private static final int GROUP_MENU_PAUSE = 16;
    private static final int GROUP_MENU_STOP = 17;
    private static final int GROUP_MENU_RESTART = 18;
    private static final int GROUP_MENU_DELETE_CACHED_ITEM = 19;

    /**
     * getItemId returns the row stored by onCreateContextMenu, and -1 goes to the framework.
     * Example: the third row with playlistOffset 0 has item id 2 and gives trackIndex 2. The
     * ringtone, notification and alarm cases check their flags again before acting.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            handled = true;
            int trackIndex = menuItemIndex + playlistOffset;
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case GROUP_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case GROUP_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(trackIndex);
                            if (sharedItem != null) {
                                String trackDescription = describeItem(sharedItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
                }
                break;
                case GROUP_MENU_TRACK_INFO:
                    if ((playlist == null)) {
                        break;
                    }
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    boolean isLiveStream = audioItem.getType().isLiveStream();
                    // The item must be stored before showDialog, because onPrepareDialog reads
                    // pendingTrackItem to start the fetch; the field is also saved in the bundle
                    // while set.
                    pendingTrackItem = audioItem;

                    showDialog(DIALOG_GETTING_TRACK_INFO);
                    break;
                case GROUP_MENU_PLAY_FROM_START:
                    playTrack(trackIndex);
                    break;
                case GROUP_MENU_PLAY_FROM_POSITION:
                    playTrack(trackIndex);
                    break;
                case GROUP_MENU_PAUSE:
                    // Pause the playing track.
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act on the player only when the row is the
                        // current track of the playlist the service is playing. Pause and stop
                        // ignore other rows.
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_MENU_STOP:
                    // Stop the playing track.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_MENU_RESTART:
                    // Move the track back to its start.
                    if (audioService != null && playlist != null) {
                        boolean restarted;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            // Restart rewinds the player and zeroes the cached byte count for the
                            // row's URI. For a row that is not playing only the cache count is
                            // reset, and the list is redrawn when either reset happened.
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setBytes(playlist.getUri(trackIndex), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(trackIndex), 0);
                            restarted = true;
                        }
                        else {
                            restarted = false;
                        }

                        if (restarted) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_MENU_DELETE_CACHED_ITEM:
                    if (playlist != null) {
                        AudioItem deletedItem = playlist.getItem(trackIndex);
                        if (deletedItem != null) {
                            if (cacheService != null) {
                                // With the cache service bound, the delete is a direct call.
                                // Otherwise a DELETE intent starts AudioCacheService with the URI
                                // in FROM_URI.
                                cacheService.deleteItem(deletedItem.getUri());
                            }
                            else {
                                // Service not started, so we send a call.
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", deletedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(trackIndex);
                        // Only cacheable, non-live items are downloaded. The intent path sends
                        // AUTOPLAY true where the direct call passes true as its last argument,
                        // and the plain download case below uses false in both places.
                        if (playItem != null && playItem.isCacheable() && !playItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(playItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", playItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(downloadItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", downloadItem.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent path.
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.getUri());
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds each managed dialog once, and onPrepareDialog fills in its content each time it is
     * shown. The track-info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Both OK and cancel clear showingTrackInfo, so a later
     * restore does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        LayoutInflater inflater;

        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog, so the next request builds and prepares it anew.
                // With no task running, the cancel only dismisses the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Stop the task.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO it copies the track-info fields into the view and hides the heading,
     * divider and text of each empty field. For DIALOG_GETTING_TRACK_INFO it starts a fetch for
     * pendingTrackItem. The fetch's callback stores the results, removes the progress dialog and
     * opens DIALOG_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled in unless showingTrackInfo is set and the view from
                // onCreateDialog exists.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                String trackInfo;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string instead, so the
                    // title row is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        trackInfo = getString(R.string.track_has_no_title);
                        textView.setText(trackInfo);
                    }
                }

                // Artist, album, year, stream info and description each have a heading, a line and
                // a text view, shown or hidden together. A view id missing from the layout only
                // skips that one view.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied only inside the description branch,
                        // so with no description the dialog opens at the top.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The item is captured in a final local so the callbacks below use the item that
                // was requested, even after pendingTrackItem changes.
                final AudioItem item = pendingTrackItem;

                // Without a selected track, close the dialog.
                if (item == null) {
                    // The removal and toast are posted through the handler, so they run after this
                    // onPrepareDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio97440.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }

                // Start the task.
                boolean isLiveStream = item.getType().isLiveStream();
                // A live stream queries stream metadata through MetadataTask. Other items use
                // AssetInfoTask for bundled assets or RemoteTrackInfoTask for other URIs. Each
                // task is kept in trackInfoTask so onDestroy and the cancel listener can stop it.
                if (isLiveStream) {
                    pendingTrackItem = item;

                    // We have to get the stream metadata.
                    MetadataTask.MetadataListener callback = new MetadataTask.MetadataListener() {
                        @Override
                        public void onMetadata(ShoutcastInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTrackItem = null;

                            String artist = "";
                            String album = "";
                            String year = "";
                            String shoutcast = "";
                            // ShoutcastInfo.empty() is compared by identity, so only that instance
                            // or null counts as no data. Example: a song title X gives a dialog
                            // title of the item title, two line separators, then X.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String newline = System.getProperty("line.separator");

                                String songTitle = info.getSongTitle();
                                if (songTitle.length() > 0) {
                                    trackInfoTitle = item.getTitle() + newline + newline + songTitle;
                                } else {
                                    trackInfoTitle = item.getTitle();
                                }

                                // The status reads online for any non-zero status. Listener counts
                                // and bitrate are formatted by string resources, one per line.
                                shoutcast = (
                                    ((info.getStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                    getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline +
                                    getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline +
                                    getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline +
                                    getString(R.string.metadata_bitrate, info.getBitrate())
                                    );
                            } else {
                                trackInfoTitle = item.getTitle();
                            }

                            // Streams supply no artist, album or year, so those fields are empty
                            // and onPrepareDialog hides their rows.
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = item.getDescription();
                            trackInfoScrollY = 0;

                            // showingTrackInfo is set before showDialog so onPrepareDialog fills
                            // the view. The progress dialog was removed first, so it is rebuilt on
                            // the next request.
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackItem = item;

                    // We can get metadata from the audio file.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTrackItem = null;

                            trackInfoTitle = item.getTitle();
                            // A null TrackInfo gives empty artist, album and year, which hides
                            // those rows.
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
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.getUri();
                            // Asset paths are relative to the playlist folder, with the builder's
                            // folder used when there is no playlist. A null or empty folder leaves
                            // the URI unchanged. Example: folder F and URI a.mp3 open F/a.mp3.
                            String basePath = (playlist != null) ? playlist.getFolder() : "Radio97440/radio_playlist_464585_378700_97440";
                            if (basePath != null && !"".equals(basePath)) {
                                assetPath = basePath + "/" + assetPath;
                            }
                            // openFd throws IOException for a missing or compressed asset. The
                            // handler below still opens the dialog, showing only title and
                            // description.
                            AssetFileDescriptor asset = getAssets().openFd(assetPath);
                            task.execute(asset);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // The fallback is posted, so it runs after this prepare call returns;
                            // without a handler no dialog follows.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTrackItem = null;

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
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the device as having telephony unless TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as yes.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream. A ringtone also needs telephony. Only then does
     * SetRingtoneService receive the item, its folder and the type, and each failed check shows a
     * toast instead.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String ringtoneLabel = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(type));

            Toast.makeText(this, ringtoneLabel, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // A ringtone is of no use on a device without telephony.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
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

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value. Callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneLabel(int type) {
        String ringtoneLabel = "";

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneLabel = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneLabel = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                ringtoneLabel = getString(R.string.alarm_sound);
            }
            break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return ringtoneLabel;
    }

    /**
     * Build an Intent with text so the user can share text via one of the
     * installed applications, such as mail, SMS or social networking.
     */
    private Intent buildShareIntent() {

        // Text comes from the active service's now-playing line, skipped when it equals no_track,
        // plus a shareable URI; otherwise from the local current item; otherwise a listening-to
        // line with the app name. Example: now-playing Song and shareable URI u give
        // listening_to(Song), a space, then u.
        String trackName = "";

        if (audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                trackName = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasShareableUri()) {
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // An index of -1 means no current track; with no service text either, the app-name
            // line is used.
            trackName = describeItem(playlist.getCurrentItem());
        }

        if (trackName.length() == 0) {
            trackName = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarColor));
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, trackName);

        return sharingIntent;
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts and dropping the
     * parentheses when all three are empty. An empty title gives just the URI. The result is
     * always wrapped in listening_to, including an empty one for a null item. Example: title T,
     * artist A, no album, year 1999 and shareable URI u give T (A, 1999) u.
     */
    private String describeItem(AudioItem item) {
        String trackName = "";

        if (item != null) {
            // Format: "title (artist, album, year) URL"
            trackName = item.getTitle();
            if (trackName != null && trackName.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackName = trackName + album;
                            if (hasYear) {
                                trackName = trackName + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackName = trackName + year;
                            }
                        }
                    }
                    trackName += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName = trackName + item.getUri();
                }
            } else {
                String itemName = item.getUri();
                if (itemName != null && itemName.length() > 0) {
                    trackName = item.getUri();
                } else {
                    trackName = "";
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Routes button clicks by view id. Play resends the whole playlist and its current index (0
     * without a playlist). Previous and next go to the service only when it plays this playlist.
     * Otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(Radio97440.EXTRA_PLAYER_TYPE, 3);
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
                // Go backward in playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Go forward in playlist.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and is turned off.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
                // playlist.
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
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

    /**
     * Swaps the refresh item for an indeterminate progress view. Before the menu exists, the
     * request is parked in startProgressWhenReady, which onSaveInstanceState also preserves across
     * recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // Remember to try again when the menu has been created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any parked request, so the plain Refresh icon returns.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only for the playlist the service is playing. It shows the service position through
     * TimeFormatter, or 0:00 when the position is -1 or the service is inactive. It then starts
     * the one-second progressUpdater while playing and sets the play and pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // Update the title only if the title view has not been set up yet.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Starts the one-second ticker in place of an earlier one. It reposts itself only
                // while playing.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager receives the JSON file name and age limit. PLAYLIST_NOT_LOADED in the reply
     * makes PlaylistManagerReceiver call expandPlaylist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selrinex.Radio97440.PlaylistManager.action.LOAD", null, this, Radio97440_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97440_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the static setLoadedPlaylist slot, the same slot
     * PlaylistManagerReceiver reads loaded and expanded playlists from.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97440.PlaylistManager.action.SAVE", null, this, Radio97440_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97440_playlist.json");
        Radio97440_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause in place of play only when the service is playing this activity's playlist, so
     * the argument alone does not decide it. The stop button is not changed.
     */
    private void updateControls(boolean isPlaying) {

        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace the message shown instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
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

    /**
     * time_current is looked up once and cached; onStop does not clear this cache, unlike the
     * title and seek bar.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00, as used when playback stops.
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

    /**
     * False without a cache service or with a null or empty URI; otherwise checks that the file
     * the cache service maps the URI to exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Both callers assign the playlist field before calling, so playlist and listPlaylist are the
     * same object here. If the service's playlist is not equal to it and is not the same playlist,
     * nothing changes. Otherwise the current track is carried over, and the new list takes the
     * service's playback state and is installed in the service.
     */
    private void applyPlaylist(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {

                Playlist.resetSeed();

                if (!currentPlaylist.isEqualTo(playlist)) {

                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(listPlaylist);

                    if (isCurrentPlaylist) {
                        int index = currentPlaylist.getCurrentIndex();

                        // Index -1, or a mismatch between the item at the service's index and its
                        // current item, marks the index as stale. Example: the service's item now
                        // sits at 5 in the new list, so indexOf returns 5. When the item is not
                        // found, it is looked up by URI instead.
                        boolean isChanged = (index == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem());
                        if (isChanged) {
                            // Find the last played track in the new playlist.
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = listPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = listPlaylist.indexOfUri(currentItem.getUri());
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // An index still at -1, or out of range for the new list, leaves its
                        // current index unchanged.
                        if (listPlaylist.isValidIndex(index)) {
                            // Set the current track to match the old playlist.
                            listPlaylist.setCurrentIndex(index);
                        }
                    }
                    else {
                        return;
                    }
                }

                listPlaylist.setPlaybackState(audioService.getState());
            }

            // When the service has no playlist at all, the new one is installed without any
            // matching.
            audioService.setPlaylist(listPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Receives broadcasts from the service.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless isPlayingPlaylist holds. STATE_CHANGED updates controls,
         * blink and time text by PlaybackState and redraws the rows. POSITION_CHANGED moves the
         * seek bar and time, while NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Only the playlist that the service is playing updates the controls.
                return;
            }

            if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.selrinex.extra.STATE");
                int cachedPlayerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    // Stopped resets progress and clears the title, unless the title already shows
                    // the no_track string, which is kept.
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    case Playing: {
                        updateNowPlaying();
                        updateControls(true);
                        if (blinkHelper != null && timeView != null) {
                            blinkHelper.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Paused starts the blink that toggles the time view; Preparing, Stopped and
                    // Playing stop it and leave the view visible.
                    case Paused: {
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent, and the same value
                    // drives both seek bar progress and the formatted time.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    String strPosition = TimeFormatter.format(position);
                    setTimeText(strPosition);
                } else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    String strPosition = TimeFormatter.format(position);
                    setTimeText(strPosition);
                }
            }
            else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while stopped is blanked,
                // unless the current title is no_track or no title was set yet.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Extra keys shared by intents sent to the service and by the broadcasts it sends back.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.selrinex.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.selrinex.extra.SEEK_POSITION";

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for the ringtone results.
            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both replace the playlist field with the manager's loaded playlist.
         * Each applies the stored repeat mode and current shuffle mode, reconciles it with the
         * service and rebuilds the list. LOADED also saves it back and restarts the paused blink,
         * while EXPANDED hides the spinner. NOT_LOADED falls back to expandPlaylist, and an ERROR
         * with status ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reloadItems is decided before the field is replaced, so it tests the service
                // against the old list. It is true when the service has no playlist or plays the
                // old one.
                boolean reloadItems =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list starts with the repeat mode stored by setRepeatMode and with the
                // shuffle mode from getShuffleMode(), whatever the saved file held.
                RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode still sees the old playlist here, so the shuffle mode carries
                // over from the list being replaced.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio97440_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    applyPlaylist(playlist);

                    ListView listView = getListView();
                    // On a first launch with the service connected, refreshList may start track 0.
                    refreshList(listView);

                    // Write the playlist back out.
                    savePlaylist();

                    if (reloadItems) {
                        // Load the new playlist into the player.
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the basic playlist with all download links.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reloadItems =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio97440_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    applyPlaylist(playlist);

                    ListView listView = getListView();
                    refreshList(listView);

                    if (reloadItems) {
                        // Load the new playlist into the player.
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshProgress();
            }
            else if ("com.selrinex.Radio97440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.selrinex.Radio97440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name;
                    // statuses other than ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        Radio97440 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Runs off the UI thread over every playlist item and stops early when cancelled. A
         * complete cache entry whose file is gone, or with caching disabled, is marked unsaved.
         * Queued cacheable non-live items start downloading when auto-download is on, and PLAYING
         * or STREAMING entries other than the current item become STOPPED. The service's current
         * item is marked STREAMING, PLAYING or PAUSED. Without a service only the unsaved check
         * runs, and the result reports whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared. The
                    // isCurrentPlaylist checks below keep any row from counting as current in that
                    // case.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Example: a complete entry with caching enabled and its file
                                // present keeps its saved flag. Delete the file or disable caching
                                // and it is marked unsaved.
                                if (cacheItem.isComplete() && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        cacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.getUri();
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).isComplete()
                                    && !(storageAvailable && isCachedFileAvailable(uri))) {
                                cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A false result or a cancelled run leaves the list untouched.
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean sFirstRun = true;
    private static ThemeHelper.ThemeResolver sActionBarHelper = new ThemeHelper.ThemeResolver();

    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Package-private dialog state shared by the context-menu handler, onPrepareDialog, the task
     * callbacks and the saved-state bundle. trackInfoScrollY is the dialog scroll view's pixel
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the track-info request until a callback, a failed asset open, a cancel or
     * onDestroy clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can stop it.
     * Each callback nulls it when done.
     */
    TrackInfoTask trackInfoTask;
    private boolean playlistExpandable;
    private boolean firstLaunch;
    private boolean retainingConfig;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list rows to get playlist indices; with its default of 0, rows and indices are
     * equal.
     */
    private int playlistOffset;
    private Playlist playlist;
    private CacheLoadTask cacheObserver;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 until onCreate stores the theme id from ThemeHelper.
     */
    int actionBarColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect or in onStop.
     * serviceBinding covers the gap between bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context-menu switches: share is on, while ringtone, notification and alarm start off.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = false;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * On connect it stores the service, refreshes the display and starts the blink for a paused
     * playlist. It then reconciles playlists: a service with no or an empty playlist receives the
     * local one, and a matching service list replaces the local one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose getService returns the AudioService, or the
            // casts throw ClassCastException.
            audioService = (AudioService)((ServiceBinder)service).getService();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(currentPlaylist)) {
                    // Replace the local playlist with the service playlist.
                    playlist = currentPlaylist;
                    // Adopting the service's instance means both sides share one object, so later
                    // index changes are seen by both; the adapter is pointed at it too.
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // The same auto-play rule as refreshList: track 0 starts once on a first launch if
                // the service is stopped or paused on another playlist.
                if (firstLaunch) {
                    Playlist pl = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(pl);
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    /**
     * On connect it stores the cache service and requests the item named Radio97440_cache.dat. On
     * disconnect it clears the bound flag and drops cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).getService();
            cacheServiceBound = true;
            cacheService.requestItem("Radio97440_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheObserver = null;
        }

    };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkOn and shows or hides the time view. INVISIBLE keeps the view's
            // space, so the layout does not shift.
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once a second and reschedules itself only while the service
     * reports playing. A paused or stopped service ends the chain until updateNowPlaying starts it
     * again. Position -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar when one exists and on the time view
                    // otherwise, one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
