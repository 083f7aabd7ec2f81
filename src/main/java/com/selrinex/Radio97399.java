/*
 * Shows a radio track list and drives an audio service: list taps, buttons and menus become
 * intents to that service. The screen follows the service's broadcasts of state, position,
 * now-playing text and errors. A fixed list is built from resource arrays. An expandable list is
 * loaded or expanded by the playlist manager service, whose broadcasts replace the activity's
 * playlist and hand it to the audio service. onStart binds the service and registers receivers,
 * and onStop undoes both. The track info dialog starts a metadata fetch when prepared and shows
 * the result in a second dialog.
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
 * Audio Activity to display and play the audio lists and to display and control
 * audio playback
 */
public class Radio97399 extends SherlockListActivity implements View.OnClickListener {
    private static boolean initialized = true;
    /**
     * Static resolver shared by every instance; onCreate asks it for the "list" style passed to
     * ThemeHelper.setupActionBar.
     */
    private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();

    // Cache synchronization task
    private CacheSyncTask cacheSyncTask;

    // Broadcast receivers for notifications from the services
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field. A start therefore never registers a second copy.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view only while the dialog is showing. onPrepareDialog restores it by posting a
     * scrollTo once the description is filled.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the last fetched track info. The fetch listeners in onPrepareDialog fill
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * reads them. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * cleared when a result arrives or the progress dialog is cancelled. It is saved as a
     * Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * each fetch listener nulls it on completion.
     */
    TrackInfoTask trackInfoTask;

    // Progress spinner
    private boolean needRefreshAction;
    /**
     * Refresh action item. It is non-null only after onCreateOptionsMenu has kept the item, which
     * happens when needRefreshAction is set. showProgress swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu calls
     * showProgress again when it is set, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. It decides
     * how onCreate obtains the list, whether onRestart reloads it and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation with no saved state. The first of refreshList or
     * onServiceConnected to see both a playlist and a bound service may start track 0. It then
     * clears the flag, so the auto-start runs at most once per creation and never after a
     * rotation.
     */
    private boolean initialLoadPending;
    // Whether the track info dialog is showing
    boolean showingTrackInfo;
    // Playlist related variables
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Added to adapter positions to turn them into playlist indices in the click and context menu
     * handlers.
     */
    private int listOffset;

    /**
     * List shown by the adapter. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's instance when the two match, so both then share one object and one current
     * index.
     */
    private Playlist playlist;
    private CacheLoadTask playlistTask;

    // Seekbar which displays the track progress
    private SeekBar seekBar;

    // Text view which displays the current time
    private TextView currentTimeView;
    /**
     * Lazily found by setTitleText. playTrack and onStop null it because refreshPlayback rewrites
     * the title only while this field is null.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    /**
     * Play and pause are swapped by updatePlayButtons. All three control buttons are looked up
     * lazily because the controls are inflated from a stub.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTitleText, even when no title view exists. It is saved across
     * recreation and consulted before clearing the title on stop, so the no_track placeholder is
     * never blanked.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    // Binding state of the audio service
    private boolean serviceBound;
    /**
     * Set when bindService is issued so a second onStart does not bind again before
     * onServiceConnected arrives. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;
    /**
     * These four flags gate both the context menu entries and the handling of those entries.
     * Ringtone, notification and alarm start false and share starts true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action provider is kept or the share item
     * is removed.
     */
    private boolean shareMenuVisible;

    // Blinking timer
    private boolean blinkOn;

    private int displayRotation = -1;
    /**
     * File name sent to the playlist manager with every load, save and expand request, so all
     * three use the same stored list.
     */
    private static final String PLAYLIST_FILE = "Radio97399_playlist.json";
    /**
     * Folder given to every playlist this class builds. It also serves as the asset folder
     * fallback when fetching asset track info with no playlist.
     */
    private static final String PLAYLIST_NAME = "Radio97399/radio_playlist_464585_378700_97399";
    /**
     * Stays -1 until onCreate resolves it through ThemeHelper. onStart, the share texts and the
     * action bar setup then use the resolved value.
     */
    int themeId = -1;

    /**
     * Nested class to receive notifications from the audio service
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless isPlaylistActive holds, so playback of another screen's
         * list never moves this screen's seek bar, title or buttons. TRACK_CHANGED is registered
         * but leads to no change in this method.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
                    intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException when the name matches no
                    // constant and NullPointerException when the extra is absent, so the service
                    // must send a valid state name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    // Indicate state change
                    switch (newState) {
                        case Stopped:
                            // Clear displayed time
                            if (seekBar == null) {
                                // onStop nulls seekBar, so the first broadcast after a restart
                                // looks it up again before resetting it.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeDisplay("0:00");
                            updatePlayButtons(false);

                            // Stop blinking the time display
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the track title
                            if (statusText != null
                                    && !(statusText.equals(getString(R.string.no_track)))) {
                                setTitleText("");
                            }
                            break;
                        case Preparing:
                            // Update the track title
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            // Change the play button to a pause button
                            updatePlayButtons(true);
                            // Stop blinking the time display
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the displayed time
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeDisplay("0:00");
                            break;
                        case Playing:
                            // Update the track title
                            refreshPlayback();

                            // Change the play button to a pause button
                            updatePlayButtons(true);

                            // Stop blinking the time display
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Change the pause button to a play button
                            updatePlayButtons(false);
                            // Blink the time display while paused
                            if (blinkController != null) {
                                // Only Paused starts blinking. The other states stop it again when
                                // they arrive.
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so the adapter is redrawn after every
                    // state broadcast, including states the switch ignores.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the playback position
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // Both branches update the time text; only the progress bar update depends
                        // on finding the seek bar view.
                        int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeDisplay(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        setTimeDisplay(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows the no_track placeholder. Real text arriving
                    // while the service is stopped and a title is showing is replaced by an empty
                    // string.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Audio service has stopped and a track title is shown -> clear the title
                            nowPlaying = "";
                        }
                    }
                    setTitleText(nowPlaying);
                } else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selrinex.broadcast.ERROR".equals(action)) {
                    // Only ERROR actions reach this branch. A message, when present, replaces the
                    // title, and a missing message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97399 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved repeat
         * mode and the current shuffle mode, hand it to the audio service and rebuild the adapter.
         * NOT_LOADED falls back to expansion. An ERROR carrying ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service should be given the new playlist
                boolean play = false;
                // Evaluated before the playlist field is replaced, so play is true only when the
                // service holds no list or holds the list this screen showed until now. A service
                // playing some other list is not switched.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        play = true;
                    }
                }
                // Repeat is read from the saved setting for every list delivered by the manager.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode reads the old playlist first, so the user's shuffle choice
                // carries over to the freshly loaded list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps its result in a static slot. A null there means there is
                // nothing to adopt, and the broadcast changes nothing.
                Playlist internalList = Radio97399_PlaylistManager.getCurrentPlaylist();
                if (internalList != null) {
                    playlist = internalList;
                    // Set repeat mode
                    playlist.setRepeatMode(repeatMode);
                    // Set shuffle mode
                    playlist.setShuffleMode(shuffleMode);
                    // Update playlist in use by audio service
                    updateServicePlaylist(playlist);
                    // Refresh track list
                    refreshList(getListView());
                    // Save the downloaded list so it's loaded next time
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    // Refresh display
                    refreshPlayback();
                    // Blink the time display while paused
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // onStop stopped the blink, so a list reloaded while its playback is
                        // paused starts blinking again here.
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is expanded instead. expandPlaylist shows the
                // spinner, and EXPANDED or ERROR later hides it.
                expandPlaylist();
            } else if ("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the audio service should be given the new playlist
                boolean play = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        play = true;
                    }
                }
                // Same adoption as LOADED except that nothing is saved here, since the expand
                // request already asked the manager to save. The spinner is hidden even when the
                // manager holds no list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist internalList = Radio97399_PlaylistManager.getCurrentPlaylist();
                if (internalList != null) {
                    playlist = internalList;
                    // Set repeat mode
                    playlist.setRepeatMode(repeatMode);
                    // Set shuffle mode
                    playlist.setShuffleMode(shuffleMode);
                    // Update playlist in use by audio service
                    updateServicePlaylist(playlist);
                    // Refresh track list
                    refreshList(getListView());
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                // Stop the progress spinner
                hideProgress();
            } else if (!"com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selrinex.Radio97399.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                // spinner; any other status leaves it running.
                String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Reconciles the cache service's records with the playlist on a background thread. It unmarks
     * complete entries whose file is gone or whose caching is off, and re-requests QUEUED entries
     * when auto-download is on. It marks the service's current item as STREAMING, PLAYING or
     * PAUSED and drops stale playing marks from others. The Boolean result tells onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, audio service and cache service the task reads; it must be
         * assigned before execute because doInBackground dereferences it.
         */
        Radio97399 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshList = false;
            // With no playlist or no cache service the loop is skipped and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // Get the current item in the audio service if the playlist matches
                    boolean inSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, so no
                    // entry matches it and every PLAYING or STREAMING entry is set to STOPPED.
                    if (inSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int nItems = activity.playlist.size();
                    // Iterate over all list items
                    for (int itemIndex = 0; (itemIndex < nItems) && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri = item.getUri();
                            boolean matchesCurrItem = item.isSameAs(currentItem);
                            boolean fileExists = activity.audioCacheService.hasItem(uri);
                            if (fileExists) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Delete the file if caching is off or the cached file is missing
                                if (cacheItem.isComplete() && !(keepDownloaded && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setSaved(uri, false);
                                    refreshList = true;
                                }
                                // Queue for downloading if needed or stop playing state if not needed
                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // QUEUED entries are re-requested only when auto-download is on,
                                // and only for cacheable, non-live items.
                                if (queueDownloads
                                        && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.getUri(), false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Stop playing/streaming
                                    if (!inSamePlaylist || !matchesCurrItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The current item's mark comes from the service: streaming becomes
                            // STREAMING, other playback becomes PLAYING and paused becomes PAUSED.
                            // A stopped service leaves the entry unchanged.
                            if (inSamePlaylist && matchesCurrItem) {
                                // Mark the current item's playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // Playing streaming item
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        // Playing cached item
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the unmark check runs; no playback states are
                    // touched.
                    int nTracks = activity.playlist.size();
                    // Iterate over all list items
                    for (int trackIndex = 0; (trackIndex < nTracks) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.getUri();
                            // Delete the file if caching is off or the cached file is missing
                            boolean deleteFile = activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).isComplete()
                                    && !(keepDownloaded && activity.cachedFileExists(uri));
                            if (deleteFile) {
                                activity.audioCacheService.setSaved(uri, false);
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshList);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean doRefresh = ((Boolean) result);
            // A cancelled task or a walk that changed nothing skips the redraw.
            if (!isCancelled() && doRefresh) {
                // Update the list if needed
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
     * Connection to the audio service
     **/
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Stores the service and redraws the controls, then reconciles playlists. A non-empty
        // service list that matches ours replaces our instance. A missing or empty service list is
        // replaced by ours. A non-empty list that does not match is left alone on both sides.
        // Finally the pending initial auto-start is attempted.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            // Refresh the displayed track title and time
            refreshPlayback();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service list counts the same as no list, so the service receives ours.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Playlist is in service
                    if (playlist.matches(currentPlaylist)) {
                        // Update the activity with the service's current list
                        playlist = currentPlaylist;
                        // autoPlay is switched off each time the lists are reconciled.
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        // Update the adapter if needed
                        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // No playlist in service
                    // Update the audio service with the loaded list
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                // Track 0 starts only when the service is stopped, or paused on a different list.
                // A paused same list stays paused. The flag is cleared either way, and refreshList
                // performs the same check, so whichever runs first with both pieces present
                // decides.
                if (initialLoadPending) {
                    boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !inSamePlaylist)) {
                        Radio97399.this.playTrack(0);
                    }
                    initialLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * Counterpart of audioConnection for the cache service: it stores that service and flags it
     * bound. On disconnect it clears the flag and playlistTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            audioCacheService.requestItem("Radio97399_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask = null;
        }
    };
    // Is the audio cache service bound?
    private boolean cacheBound;
    // Audio cache service
    private AudioCacheService audioCacheService;
    // Timer that blinks the time display
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                // Each tick flips the time view between VISIBLE and INVISIBLE, and blinkOn records
                // which state comes next. Stopping the timer can leave the view hidden, so every
                // caller forces it VISIBLE after stop.
                @Override
                public final void run() {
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
    /**
     * A no-argument Handler posts to the looper of the thread that creates the activity.
     * onPrepareDialog uses it to defer dialog swaps until after it returns.
     */
    private final Handler handler = new Handler();
    // Current position updater
    private Runnable positionUpdater = new Runnable() {
        // Reads the service position on each run and shows it, or 0:00 when the position is -1. It
        // reposts itself after 1000 ms only while the service is playing, so the loop ends by
        // itself on pause or stop. refreshPlayback removes any pending copy before posting, which
        // keeps a single chain running.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeDisplay(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeDisplay("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep looping while playing
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeDisplay(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeDisplay("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep looping while playing
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Order matters: the layout and the injected controls must exist before the buttons are
        // found. The theme and the list follow, then saved state is restored before the playlist
        // path is chosen, because the restored track info flags decide the load age.
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);

        // Inject the music controls view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls. With an inflated id of NO_ID the inflated
        // root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            } else {
                // Set the track title color
                TextView v = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (v != null) {
                    // A parse failure leaves the color defined by the layout.
                    try {
                        v.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Get buttons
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
        // Resolved once; a later onCreate on the same instance keeps the existing id.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
            // set action bar background and tab styles
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        // Set properties for the list
        ListView view = getListView();

        // Register for context menu
        registerForContextMenu(view);

        // Load saved state
        boolean trackInfoPending = false;
        // trackInfoPending is true when a fetch was in progress or the info dialog was showing,
        // and it forces a fresh playlist load below.
        if (icicle != null) {
            // Track info dialog
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            gettingTrackItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            // Status text
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service reconnects and
                // refreshPlayback can overwrite it.
                setTitleText(statusText);
            }
            // Progress spinner
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            // Playlist loading
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh creation may auto-start playback; recreation after a rotation leaves
        // playback as it was.
        initialLoadPending = icicle == null;

        // Don't display the new playlist until the old one has finished loading
        if (!Radio97399_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether to show progress spinner (playlist is expandable)
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97399_track_types, R.array.Radio97399_track_files);
            // When the manager is already loading or expanding, this whole branch is skipped and
            // its pending broadcast delivers the list. Otherwise an expandable list is loaded
            // through the manager, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Force a fresh list while track info is being restored
                boolean refreshList = showingTrackInfo || trackInfoPending;
                // The maximum age is 0 while track info is being restored and otherwise 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                loadPlaylist(refreshList ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A fixed list is built directly from the resource arrays. On a fresh creation no
                // playlist or service exists yet, so getShuffleMode yields SEQUENTIAL and repeat
                // starts OFF.
                playlist = new Playlist.PlaylistBuilder(this)
                        .setFolder(PLAYLIST_NAME)
                        .setResources(this, R.array.Radio97399_track_files, R.array.Radio97399_track_titles, R.array.Radio97399_track_descriptions, R.array.Radio97399_track_types)
                        .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(Playlist.RepeatMode.OFF)
                        .setOwner(this.getClass().getName())
                        .build();
                refreshList(getListView());
            }
        } else {
            // Determine whether to show progress spinner (playlist is expandable)
            if (icicle == null) {
                // On a fresh creation while the manager is busy, the expandable flag is computed
                // so the refresh item appears. On recreation the saved flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio97399_track_types, R.array.Radio97399_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio97399_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet; showProgress then records the request in
                // progressPending for onCreateOptionsMenu.
                showProgress();
            }
        }

        // Set hardware volume controls to adjust audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);

        // Display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service and registers the three receivers, each guarded so a repeated start
     * neither binds twice nor registers twice, then redraws the controls. onStop reverses each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        // Set player mode from shared preferences
        playMode = PodcastPreferences.getPlayMode(this);
        if (serviceBound == false && serviceBinding == false) {
            // Start and bind to audio service
            serviceBinding = true;
            // The player type extra 3 is the same value onClick sends with its play intent.
            Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when it is not running. The connection arrives
            // later on onServiceConnected, and until then audioService stays null.
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Initialize the audio service receiver if needed
        if (audioServiceReceiver == null) {
            // Bind an intent filter to only receive audio state changes
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        // Initialize the playlist manager receiver if needed
        if (playlistReceiver == null) {
            // All five manager actions are listed here. PLAYLIST_SAVED is received but changes
            // nothing in PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh player
        refreshPlayback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded after a restart. EXPANDED status triggers another
        // expansion, SAVED reloads the stored file with a one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97399_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload saved playlist
                // Playlist will be set in playlist manager receiver
                int maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list scroll position
        if (listState != null) {
            // onRestoreInstanceState runs after onCreate's refreshList applied the preference
            // position, so this saved view state wins. It is applied once and then dropped, so
            // later resumes keep the user's scroll.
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

        // savePosition writes the scroll position that refreshList later reads from the same
        // preferences.
        LifecycleHelper.onPause(this);

        super.onPause();

        // Save playlist position for session restore
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable
                && !Radio97399_PlaylistManager.isSavingOrExpanding(this)) {
            // The expanded list is saved unless the manager is already saving or expanding; an
            // expansion saves itself because its request sets SAVE_AFTER_EXPANDING.
            savePlaylist();
        }

        // Clear the cache synchronizer
        if (this.cacheSyncTask != null) {
            // Cancelling with interruption stops the cache walk between items because
            // doInBackground checks isCancelled on every pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // serviceBinding is reset too, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for audio state messages
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, which lets onStart create and register a
            // fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone messages
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist messages
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release resources
        trackTitleView = null;
        // Nulling trackTitleView makes the next refreshPlayback rewrite the title, and nulling
        // seekBar makes the receiver look it up again.
        seekBar = null;

        // Stop the blinking and the position updates; onServiceConnected and refreshPlayback
        // start them again after the next onStart
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            // Drops the pending position update so no tick runs while stopped.
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Hide progress spinner
        hideProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {

        // Cancels any track info fetch and drops the service reference along with the album art
        // drawables.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService serv = audioService;

        // Cancel the track info task if needed
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Remove references
        audioService = null;
        if (albumArtView != null) {
            // Clears both the image and the background so the view holds neither drawable.
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes list state, track info dialog state, spinner flags and title under the same keys
        // onCreate reads back.
        super.onSaveInstanceState(outState);

        // Save list position
        listState = getListView().onSaveInstanceState();
        // Keeping the state in the field as well means the next onResume restores it even when the
        // activity is not recreated.
        outState.putParcelable("listState", listState);

        // Track info dialog
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise onCreate falls back to
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Progress spinner
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Playlist loading
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Pending list view state applied and cleared by onResume.
     */
    private Parcelable listState;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Only the list state is read here; all other saved values are restored in onCreate.
        super.onRestoreInstanceState(state);

        // Restore list position
        listState = state.getParcelable("listState");
    }

    /**
     * Load the expanded playlist
     */
    private void expandPlaylist() {
        // Builds an empty playlist with no resources and places it in the manager's static slot.
        // The request carries the resource ids to fill it and asks the manager to save it to
        // PLAYLIST_FILE afterwards. The spinner runs until EXPANDED or ERROR arrives. If the
        // builder returns null, the current list is redrawn with a toast.
        Intent serviceIntent = new Intent("com.selrinex.Radio97399.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97399_PlaylistManager.class);
        // Create new playlist
        Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
                .setFolder(PLAYLIST_NAME)
                .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();
        if (newPlaylist != null) {
            Radio97399_PlaylistManager.setCurrentPlaylist(newPlaylist);
            serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97399_track_files);
            serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97399_track_titles);
            serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97399_track_descriptions);
            serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97399_track_types);
            serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Refresh the display by setting the adapter used to display the list
     *
     * @param view Listview to refresh
     */
    private void refreshList(ListView view) {
        // The first call creates the adapter and later calls swap its playlist. It then restores
        // the scroll saved by savePosition and attempts the one-time initial auto-start.
        if (view != null) {
            // Get adapter if any
            if (getListAdapter() == null) {
                // Set the adapter
                setListAdapter(new PlaylistAdapter(Radio97399.this, playlist, R.layout.audio_list_row_radio97399));
            } else {
                // Update the adapter
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 and 0 put the list at its top when nothing has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Play first track if requested
            if (initialLoadPending
                    && playlist != null && audioService != null) {
                // Same start rule as onServiceConnected: play track 0 only if the service is
                // stopped, or paused on a different list.
                boolean inSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !inSamePlaylist)) {
                    playTrack(0);
                }
                initialLoadPending = false;
            }
        }
    }

    /**
     * Marks the index current, hands the list to the service and sends its play action with
     * TRACK_INDEX. The list adapter must already exist, because the item is read from it by index.
     * With no bound service the intent is also used to bind; once bound, the controls are redrawn
     * immediately.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
        if (selectedItem != null && audioService != null) {
            // Update the audio service with the loaded list
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            // Start service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the title to be refreshed
            trackTitleView = null;
            // Bind to the service if needed
            if (!serviceBound) {
                // Not yet bound -> bind the service
                serviceBinding = true;
                // Binding with the play intent means onServiceConnected refreshes the display once
                // the connection arrives.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Bound -> update the display with current state
                refreshPlayback();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adapter position plus listOffset gives the playlist index; a negative result is ignored.
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the mode to the service and the activity's list and persists it under REPEAT_MODE.
     * getRepeatMode reads that key, and the manager receiver applies it to every newly delivered
     * list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set repeat mode on audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set repeat mode on list
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        // Save repeat mode as default
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode sees the new value.
                prefsEditor.commit();
            }
        }
        // Display message
        if (message != null && message.length() > 0) {
            // Menu callers pass null and change the mode silently; the indicator box in onClick
            // passes text and shows a toast.
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list, which may be the same
     * object, then stores it under PLAYLIST_MODE. getShuffleMode reads the live lists, not this
     * key.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(shuffleMode);
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                curPlaylist.setShuffleMode(shuffleMode);
            }
        }
        // Save shuffle mode as default
        SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Display message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence: the activity's list, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
        // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
        // constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Save the position within the list
     */
    private void savePosition() {
        // Stores the first visible row and the pixel offset of its top edge. For example, row 5
        // scrolled 30 px above the top gives listIndex 5 and listTop -30, and refreshList's
        // setSelectionFromTop(5, -30) returns exactly there.
        int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);

        int listTop = 0;
        if (listView != null) {
            listTop = listView.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Save list position
                prefsEditor.putInt("listIndex", listIndex);
                prefsEditor.putInt("listTop", listTop);
                if (playlist != null) {
                    // Save player state
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    // The player state and current index are written beside the scroll position in
                    // the same preferences.
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The radio menu is inflated before the default menu. The share and refresh items are kept
        // or removed according to their flags.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share intent
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Set intent in provider
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it reflects the
                    // playback state of that moment.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // Refresh button showing progress when needed
        if (needRefreshAction) {
            // The refresh item now exists, so a spinner requested earlier through progressPending
            // is applied.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        // Items that set handled return true. The others, including both shuffle items and repeat
        // items when no playlist exists, are offered to ThemeHelper and then to the superclass.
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
                // The scroll is saved first; refreshList, run by the EXPANDED broadcast, reads it
                // back so the list stays in place.
                savePosition();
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
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return (handled ? true : ThemeHelper.handleOptionsItem(this, item)) || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service and a playlist both exist and the service holds this same list.
     * Receivers, prev and next, the pause, stop and clear context items, and the button state all
     * depend on it.
     */
    private boolean isPlaylistActive() {
        return
                audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each entry's item id carries the list position and its group id selects the action in
        // onContextItemSelected: 6 for info, 1 ringtone, 2 notification, 3 alarm, 4 share. Entries
        // are added only for a valid playlist index.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null
                && playlist.isValidIndex(index)) {
            // Add actions to context menu
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info); // groupId 6
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also requires a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone); // groupId 1
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); // groupId 2
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound); // groupId 3
            }
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share); // groupId 4
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list position stored by onCreateContextMenu, and listOffset turns it
        // back into a playlist index. Every listed group reports handled even when its flag or a
        // null playlist skips the action.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // Issue send intent
                            Intent intent = null;
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // An empty formatted text falls back to the app name wrapped in
                                // the listening_to string.
                                String audioText = formatTrackText(selectedItem);
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.getType().isLiveStream();
                            gettingTrackItem = trackItem;
                            // 3 is DIALOG_GET_TRACK_INFO; onPrepareDialog starts the fetch for
                            // gettingTrackItem.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only cacheable, non-live items download. A bound cache service is called
                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                        // service.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.getUri(), false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
                                serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Same as the previous group but with AUTOPLAY false, so the item is only
                        // downloaded.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.getUri(), false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
                                serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; this group has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 14: // Play
                    playTrack(index);
                    handled = true;
                    break;
                case 15: // Play
                    playTrack(index);
                    handled = true;
                    break;
                case 16: // Pause playback
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the current index of the active list; other
                        // rows are ignored.
                        if (isPlaylistActive()
                                && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop playback
                    if (audioService != null && playlist != null) {
                        if (isPlaylistActive()
                                && playlist.isCurrentIndex(index)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case 18: // Clear item
                    if (audioService != null && playlist != null) {
                        // A started item has its service position reset and its cached byte count
                        // zeroed. Any other item is only zeroed, and only when a cache service
                        // exists. The list is redrawn whenever something changed.
                        boolean isStarted =
                                isPlaylistActive()
                                        && playlist.isCurrentIndex(index);
                        AudioCacheService cacheService = audioCacheService;
                        boolean refresh;
                        if (isStarted) {
                            // Clear the started item
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            // Reset player
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setBytes(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setBytes(playlist.getUri(index), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            BaseAdapter selAdapter = (BaseAdapter) getListAdapter();
                            if (selAdapter != null) {
                                selAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // Delete cached data
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when none is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selrinex.extra.FROM_URI", trackItem.getUri());
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity-managed dialogs are created once per id and reused until removeDialog. The info
        // dialog keeps trackInfoView so preparation and state saving can reach its children, and
        // both closing paths clear showingTrackInfo. The progress dialog's cancel listener stops
        // the fetch.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder popupTextBuilder =
                        new AlertDialog.Builder(Radio97399.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        });
                dialog = popupTextBuilder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio97399.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Remove the task
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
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
        // Runs on every showDialog. The info dialog is filled from the saved fields, and the
        // progress dialog starts a fetch.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Fields are filled only when showingTrackInfo is set, either by a fetch listener just
            // before showDialog or by restored state.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title
                TextView popupTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (popupTextView != null) {
                    // An empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        popupTextView.setText(trackInfoTitle);
                    } else {
                        popupTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Set the artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text are shown together or hidden together with
                // GONE, so an empty field takes no space. Album, year, Shoutcast and description
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Set the album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Set the year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Set the Shoutcast information
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Only the live-stream metadata listener fills this text; every other path sets it
                // to an empty string, which hides the section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Set the description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {

            // Three fetch paths: live streams ask MetadataTask for station metadata, assets read
            // their file through AssetInfoTask, and anything else goes to RemoteTrackInfoTask by
            // URI. A null item closes the dialog with a toast.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (!item.getType().isLiveStream()) {
                    gettingTrackItem = item;
                    // Shared by the remote and asset tasks. It closes the progress dialog and
                    // copies artist, album and year from the result, or empty strings when the
                    // result is null. The Shoutcast text is left empty and the scroll reset, then
                    // the info dialog opens.
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Remove the dialog
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            gettingTrackItem = null;
                            // Put the track information in a dialog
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
                            trackInfoTask = null;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    if (!item.isAsset()) {
                        RemoteTrackInfoTask currentTask =
                                new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = currentTask;
                        String itemUri = item.getUri();
                        currentTask.execute(itemUri);
                    } else {
                        AssetInfoTask currentTask =
                                new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = currentTask;
                        try {
                            String assetFilename = item.getUri();
                            // Falls back to PLAYLIST_NAME as the folder when no playlist exists.
                            String assetFolder = playlist != null ? playlist.getFolder() : PLAYLIST_NAME;
                            // The asset path is the folder joined to the file name, e.g. folder
                            // "audio" and file "a.mp3" give "audio/a.mp3". A null or empty folder
                            // uses the file name alone. No playlist means the default folder.
                            String assetUri = assetFolder != null && !("".equals(assetFolder)) ?
                                    assetFolder + "/" + assetFilename : assetFilename;
                            // openFd throws IOException when the path names no asset or the asset
                            // is stored compressed.
                            AssetFileDescriptor assetFd = getAssets().openFd(assetUri);
                            currentTask.execute(assetFd);
                        } catch (IOException e) {
                            // On failure the dialog shows only the item's own title and
                            // description. Posting defers the dialog swap until onPrepareDialog
                            // has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Remove the progress dialog
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        gettingTrackItem = null;
                                        trackInfoTask = null;
                                        // Show the known track information in a dialog
                                        trackInfoTitle = item.getTitle();
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.getDescription();
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    gettingTrackItem = item;
                    MetadataTask.MetadataListener metadataListener =
                            new MetadataTask.MetadataListener() {
                                @Override
                                public final void onMetadata(ShoutcastInfo result) {
                                    // Remove the progress dialog
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    gettingTrackItem = null;
                                    // A null result or the empty instance shows the station title
                                    // alone with no Shoutcast section.
                                    if (result == null || result == ShoutcastInfo.empty()) {
                                        trackInfoTitle = item.getTitle();
                                        trackInfoShoutcast = "";
                                    } else {
                                        String lineBreak = System.getProperty("line.separator");
                                        // A known song title is appended after two line breaks;
                                        // for example, item title T and song S produce T, a blank
                                        // line, then S.
                                        if (result.getSongTitle().length() > 0) {
                                            // Live track information is known
                                            trackInfoTitle =
                                                    item.getTitle()
                                                            + lineBreak
                                                            + lineBreak
                                                            + result.getSongTitle();
                                        } else {
                                            // Live track information is not known
                                            trackInfoTitle = item.getTitle();
                                        }
                                        // Show Shoutcast information
                                        StringBuilder buffer = new StringBuilder();
                                        // The Shoutcast text lists online or offline status (any
                                        // nonzero status counts as online), current and unique
                                        // listeners, peak, maximum and bitrate, one per line.
                                        buffer.append(
                                                result.getStatus() != 0 ?
                                                        getString(R.string.metadata_status_online) :
                                                        getString(R.string.metadata_status_offline));
                                        buffer.append(lineBreak);
                                        buffer.append(getString(R.string.metadata_current_listeners,
                                                result.getCurrentListeners(), result.getUniqueListeners()));
                                        buffer.append(lineBreak);
                                        buffer.append(getString(R.string.metadata_peak_listeners,
                                                result.getPeakListeners()));
                                        buffer.append(lineBreak);
                                        buffer.append(getString(R.string.metadata_max_listeners,
                                                result.getMaxListeners()));
                                        buffer.append(lineBreak);
                                        buffer.append(getString(R.string.metadata_bitrate,
                                                result.getBitrate()));
                                        trackInfoShoutcast = buffer.toString();
                                    }
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.getDescription();
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    trackInfoTask = null;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            };
                    MetadataTask currentTask =
                            new MetadataTask(metadataListener);
                    this.trackInfoTask = currentTask;
                    String itemUri = item.getUri();
                    currentTask.execute(itemUri);
                }
            } else {
                if (handler != null) {
                    // With no item to fetch, the progress dialog is closed after this prepare
                    // returns and a toast reports the failure.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Remove the progress dialog
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Radio97399.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // Assumes a phone when no TelephonyManager is returned, and reports false only for
        // PHONE_TYPE_NONE.
        boolean setRingtonePossible = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            setRingtonePossible = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return setRingtonePossible;
    }

    // Whether the cached copy of the given item exists on disk
    private boolean cachedFileExists(String uri) {
        // False for a null or empty URI or when no cache service is bound; otherwise it checks the
        // file at the path the cache service maps the URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Hand the new playlist to the audio service, keeping its current track if that list is still playing
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service holds no list, the new list is set directly. If it holds a different list
        // that is neither equal to ours nor the same list, nothing changes and the service keeps
        // it. Otherwise the current track is carried over, first by index, then by identity, then
        // by URI, and the service's playback state is copied into the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null) {
                Playlist.resetSeed();
                if (!curPlaylist.isEqualTo(playlist)) {
                    if (!curPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Current list is still playing -> preserve the current track
                    int trackIndex = curPlaylist.getCurrentIndex();
                    // The carried index is used as is only when it exists and still points at the
                    // service's current item. For example, an item playing at index 4 that sits at
                    // index 6 after expansion is found by indexOf, which gives 6.
                    if (trackIndex == -1
                            || !AudioItem.areSame(curPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Current index item does not match audio service current item
                        // -> find by identity instead
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newPlaylist.indexOf(curItem);
                            if (trackIndex == -1) {
                                // Not found by identity -> find by URI
                                trackIndex = newPlaylist.indexOfUri(curItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or any index out of range, leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Keep playing state in playlist
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Update the audio service with the new list
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // Requires mounted external storage, a non-live item and, for ringtones, a phone radio.
        // Each failed check shows its own toast; otherwise SetRingtoneService receives the item,
        // folder and type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Issue request
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        serviceIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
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

    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value, so setRingtone must only receive these
        // three.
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
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Creates a sharing {@link Intent}.
     *
     * @return The sharing intent.
     */
    private Intent createShareIntent() {
        // A service that is active supplies the text: the now-playing text wrapped in
        // listening_to, unless it is the no_track placeholder, followed by a space and the URI
        // when shareable. Otherwise the current playlist item is formatted. Empty text finally
        // falls back to the app name.
        String audioText = "";
        if (audioService != null
                && audioService.isActive()) {
            String programme = audioService.getNowPlayingText();
            if (programme != null
                    && programme.length() > 0
                    && !(programme.equals(getString(R.string.no_track)))) {
                audioText = getString(R.string.listening_to, programme);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null
                    && item.hasShareableUri()) {
                if (audioText.length() > 0) {
                    audioText = audioText + " ";
                }
                audioText = audioText + item.getUri();
            }
        } else if (playlist != null
                && playlist.getCurrentIndex() != -1) {
            AudioItem selectedItem = playlist.getCurrentItem();
            audioText = formatTrackText(selectedItem);
        }
        if (audioText.length() == 0) {
            audioText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, audioText);
        return intent;
    }

    /**
     * Format the "listening to" text by displaying title with optional artist and
     * album.
     *
     * @param selectedItem a {@link AudioItem} to be formatted in a
     *                     listening-to message, or {@code null}
     * @return the listening-to message
     */
    private String formatTrackText(final AudioItem selectedItem) {
        // For title "Intro", artist "Ann", album "Live" and no year, the result is "Intro (Ann,
        // Live)", plus a space and the URI when shareable, all passed as the argument of
        // listening_to. With no title, the URI alone is used, and a null item gives an empty
        // argument.
        String audioText;
        if (selectedItem != null) {
            audioText = selectedItem.getTitle();
            if (audioText != null && audioText.length() > 0) {
                String artist = selectedItem.getArtist();
                String title = selectedItem.getYear();
                String album = selectedItem.getAlbum();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasTitle = title != null && title.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                // Parentheses appear only when at least one extra is present, and the extras are
                // comma-separated in the order artist, year, album.
                if (hasArtist || hasTitle || hasAlbum) {
                    audioText = audioText + " (";
                    if (hasArtist) {
                        audioText = audioText + artist;
                        if (hasTitle) {
                            audioText = audioText + ", " + title;
                        }
                        if (hasAlbum) {
                            audioText = audioText + ", " + album;
                        }
                    } else if (hasTitle) {
                        audioText = audioText + title;
                        if (hasAlbum) {
                            audioText = audioText + ", " + album;
                        }
                    } else if (hasAlbum) {
                        audioText = audioText + album;
                    }
                    audioText = audioText + ")";
                }
                if (selectedItem.hasShareableUri()) {
                    if (audioText.length() > 0) {
                        audioText = audioText + " ";
                    }
                    audioText = audioText + selectedItem.getUri();
                }
            } else {
                String uri = selectedItem.getUri();
                if (uri != null && uri.length() > 0) {
                    audioText = selectedItem.getUri();
                } else {
                    audioText = "";
                }
            }
        } else {
            audioText = "";
        }
        audioText = getString(R.string.listening_to, audioText);
        return audioText;
    }

    @Override
    public void onClick(View v) {
        // Play hands the activity's list to the service and plays its current index, or 0 with no
        // list. Prev and next go to the service when this list is active; otherwise they move only
        // the activity's own index and redraw the list, so a later play starts there. Shuffle
        // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev song
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Without an active service only the list's current index moves; no
                        // playback starts.
                        playlist.previous();
                        // Update list view
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Next song
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        // Update list view
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Shuffle playlist
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Repeat playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The cycle starts from the saved preference rather than the playlist's own mode.
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                }
            }
        }
    }

    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Must stay equal to the literal 3 used by the track info context item.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * With the refresh item present, its action view becomes the spinner; otherwise the request
     * waits in progressPending until onCreateOptionsMenu applies it.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a spinner requested before the menu existed is
     * cancelled as well.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refresh the display using the current playback state
     */
    private void refreshPlayback() {
        // Acts only when this list is active. An active service supplies the title (only while
        // trackTitleView is null) and the position, or 0:00 when the position is -1. An inactive
        // service shows 0:00. The buttons follow isPlaying in both cases.
        if (audioService != null && isPlaylistActive()) {

            if (audioService.isActive()) {
                // Set the title text if it is not already set
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Update the current position
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeDisplay(TimeFormatter.format(seekPosition));
                } else {
                    setTimeDisplay("0:00");
                }

                // Start position update timer if needed
                if (audioService.isPlaying()) {
                    // setTimeDisplay just looked the view up, so it is non-null whenever the
                    // layout has it. Removing before posting keeps a single updater chain running.
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(positionUpdater);
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeDisplay("0:00");
            }

            // Set the play/pause button
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Load the playlist through the playlist manager
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED when the stored file is usable within the age
        // limit and PLAYLIST_NOT_LOADED otherwise, and the receiver then expands.
        Intent serviceIntent = new Intent("com.selrinex.Radio97399.PlaylistManager.action.LOAD", null, this, Radio97399_PlaylistManager.class);
        serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        // The manager saves the list in its static slot, so that slot is set to this playlist
        // before the request is sent.
        Intent serviceIntent = new Intent("com.selrinex.Radio97399.PlaylistManager.action.SAVE", null, this, Radio97399_PlaylistManager.class);
        serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio97399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Show/hide the play and pause buttons
    private void updatePlayButtons(boolean playerActive) {
        // Change the play button to a pause button if needed
        if (playerActive && isPlaylistActive()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Change the pause button to a play button if needed
        if (playerActive && isPlaylistActive()) {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toast a message to the user
     **/
    private Toast toast = null;

    /**
     * One Toast is reused, so rapid shuffle or repeat toggles replace its text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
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

    private void setTimeDisplay(String time) {
        // Looked up on first use because the controls come from an inflated stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTitleText(String titleText) {
        // statusText is recorded even when no title view exists, so saved state and the stop logic
        // still see the last title.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }
}
