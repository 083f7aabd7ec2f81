/*
 * Runs one audio list screen: it binds to AudioService for playback, trades the track list with
 * Radio97382_PlaylistManager through started-service intents and broadcasts, and shows player
 * state in the list rows, the play and pause buttons, the title, the elapsed time and the seek
 * bar. onCreate either builds the Playlist at once from resource arrays or, when the list is
 * expandable, asks the manager to load or expand it. The manager answers with PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED, and the handler swaps the activity's playlist, hands it to the service and
 * refreshes the adapter. The service binding and the three receivers are attached in onStart and
 * released in onStop, so the broadcast handlers and UI updates run only between those calls. The
 * playlist, audioService and firstLaunch fields are shared by the connection callback, the
 * receivers and updateListView. Track info is fetched under a progress dialog by a background
 * task, and the result opens a second dialog.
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
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener so that the play, pause and stop buttons found in onCreate all
 * report to onClick, which picks the action from the clicked view's id.
 */
public class Radio97382 extends SherlockListActivity
        implements View.OnClickListener 
{
    /**
     * Dialog ids for showDialog and removeDialog, switched on by onCreateDialog and
     * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts the lookup that later opens DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabledByDefault = true;
    /**
     * Static, so it is shared by every instance of the activity; onCreate asks it to resolve the
     * "list" key when it sets up the action bar.
     */
    private static ThemeHelper.ThemeResolver navigationHelper = new ThemeHelper.ThemeResolver();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in once from
     * ThemeHelper.getThemeId, and onStart and the share text reuse the value.
     */
    int actionBarTheme = -1;
    /**
     * Replaced on every onStart with the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own track list. In the expandable path it stays null until a manager
     * broadcast delivers a list, so most users check it for null. After the service connects it
     * may become the very object the service holds.
     */
    private Playlist playlist;
    /**
     * Added to a list row position to get a playlist index, in onListItemClick and in both
     * context-menu methods. At its default of 0, row 3 maps to track 3.
     */
    private int playlistOffset;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the share action in the options menu and for the share, ringtone,
     * notification and alarm entries of the row context menu. onContextItemSelected checks them
     * again before it acts.
     */
    private boolean optionsShareEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True only when onCreate ran without saved state. It allows one automatic start of track 0
     * and is cleared by whichever of onServiceConnected or updateListView first sees both a
     * playlist and a bound service.
     */
    private boolean firstLaunch;
    /**
     * Set when the system retains a non-configuration instance and reset in the next onPause.
     */
    private boolean configRetained;
    /**
     * Whether the track resources must be expanded by the playlist manager. It decides between
     * loadPlaylist and building the list directly, and whether onRestart and onStop talk to the
     * manager at all.
     */
    private boolean playlistExpandable;
    /**
     * The visibility the next blink tick applies to the time view; the blinker flips it on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog removal and fallback work so it runs after the current dialog callback
     * has returned.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Held so that showRefreshProgress and hideRefreshProgress can swap a progress view in and
     * out. It is null before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is carried across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Reused so that quick repeated toggles replace the text of one toast instead of queueing
     * several.
     */
    private Toast lastToast = null;
    /**
     * List scroll state captured on save and restore. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask cacheSession;

    /**
     * The progress bar, title and time views are looked up lazily. onStop nulls the first two, so
     * the next user finds them again in the current layout.
     */
    private SeekBar progressBar;
    private TextView titleView;
    private TextView timeView;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string before they blank the
     * title.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so that onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is restored by a posted scrollTo and reset
     * to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. The lookup callbacks set these fields, onPrepareDialog
     * displays them, and they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is pending; it is saved as
     * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running background lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the result dialog is open. The OK button or a cancel clears it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The bound playback service. It is null until onServiceConnected and is cleared in onDestroy,
     * so every user checks for null first.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set when bindService has been called but the connection has not arrived yet, so a second
     * onStart does not bind again. onStop resets it together with audioBound.
     */
    private boolean bindPending = false;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService)((ServiceBinder)service).getService();
            audioBound = true;
            // Needs audioService set first; it fills in the title, time and buttons if the service
            // already holds this playlist.
            updateNowPlaying();

            // If the service is paused on this playlist, the blink restarts so the elapsed time
            // flashes the way the Paused broadcast makes it flash.
            if (null != audioService && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (null != blinker)
                        blinker.start();
                }
            }
            
            // Reconciles the two lists. If the service already has a matching non-empty list, the
            // activity adopts that object, so both share one current index and one set of modes.
            // If the service has nothing, it receives the activity's list.
            if (null != playlist && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // A non-empty service list that does not match leaves both lists as they are.
                    // The service keeps playing its own list, and isPlayingPlaylist stays false.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)getListAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                }
                
                // On a fresh start the first track plays at most once, under the same rule as
                // updateListView. updateListView also clears firstLaunch, so whichever path runs
                // first with a bound service decides on track 0 and the other does not repeat it.
                if (firstLaunch)
                {
                    // isPlaying here only means the service already holds this same playlist,
                    // whatever its playback state.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Track 0 starts when the service is stopped, or when it is paused on some
                    // other playlist. A service paused on this same playlist is left paused at its
                    // own position.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isPlaying))
                    {
                        playTrack(0);
                    }
                    firstLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Audio cache service that keeps track of cached items.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // Same binder cast as the audio connection. The cache service is asked for its state
            // file once it is bound.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
            cacheBound = true;
            audioCacheService.requestItem("Radio97382_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The cache session belongs to the bound service, so it is dropped when the service
            // goes away.
            cacheSession = null;
        }
    };

    /*
     * Toggles the elapsed time display on and off while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The timer may tick before the controls are inflated or looked up, so ticks without a
            // view do nothing.
            if (null != timeView)
            {
                // The view is set to the current flag and the flag is then flipped, so consecutive
                // ticks alternate between visible and invisible.
                if (blinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the playlist manager's broadcasts on the main thread. It is registered in onStart
     * for five actions and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced. It is true only when the service has no
                // list or holds the same playlist as the activity's old one; a service busy with
                // another list is not handed this one.
                boolean syncService =
                    (null == audioService) ? false
                    : (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                // Repeat is taken from the saved preference on a new playlist, and shuffle from
                // getShuffleMode.
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static field; a null result leaves the current
                // list and the UI untouched.
                Playlist newPlaylist = Radio97382_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // Carries the service's current track into the new list before the adapter
                    // shows it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    updateListView(getListView());

                    // Writes the loaded list back through the manager, which receives it as its
                    // current playlist.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }

                    updateNowPlaying();

                    if (null != audioService && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (null != blinker)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not load a saved list, so the list is built again from the
                // track resources.
                expandPlaylist();
            }
            else if ("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled the same way as PLAYLIST_LOADED, except that nothing is saved here,
                // since the expand intent already asked the manager to save afterwards, and the
                // now-playing display is not refreshed.
                boolean syncService =
                    (null == audioService) ? false
                    : (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio97382_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    updateListView(getListView());

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }

                // The spinner is hidden even when no new playlist arrived, so a finished expansion
                // never leaves it running.
                hideRefreshProgress();

            }
            else if ("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selrinex.Radio97382.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for text that is not one. Only ERROR_EXPANDING changes
                // the UI, by stopping the refresh spinner.
                final String statusText = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (null != statusText)
                {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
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

    private PlaylistManagerReceiver playlistManagerReceiver;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Radio97382 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Turns playback broadcasts from AudioService into UI updates. It is registered in onStart for
     * five actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so a
            // service playing some other list cannot overwrite this screen.
            if (false == isPlayingPlaylist())
                return;

            if ("com.selrinex.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra holds a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                String stateText =
                    intent.getStringExtra("com.selrinex.extra.STATE");
                intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                // Playing stops the blink and forces the time view visible, so it cannot stay
                // hidden from a blink tick that ran just before.
                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    if (null != blinker)
                    {
                        if (null != timeView)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Paused:
                    updatePlayButtons(false);
                    if (null != blinker)
                    {
                        blinker.start();
                    }
                    break;

                // A new track is being prepared, so the title comes from the service, the pause
                // button shows, and progress and time restart at zero.
                case Preparing:
                    if (null != audioService)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayButtons(true);
                    if (null != blinker)
                    {
                        if (null != timeView)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (null != progressBar)
                    {
                        progressBar.setProgress(0);
                    }
                    
                    setTimeText("0:00");

                    break;

                // onStop nulls progressBar, so it is looked up again before it is reset.
                case Stopped:
                    if (null == progressBar)
                    {
                        progressBar =
                            (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (null != progressBar)
                    {
                        progressBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (null != blinker)
                    {
                        if (null != timeView)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }

                    /*
                     * Don't clear a 'no track' status.
                     */
                    if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                
                // The rows mark the playing track, so every state change redraws them.
                BaseAdapter adapter =
                    (BaseAdapter)getListAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0. It sets the bar when the bar exists, and
                // in both branches it sets the formatted time.
                if (null == progressBar)
                {
                    progressBar =
                        (SeekBar)findViewById(R.id.seekbar);
                }
                if (null != progressBar)
                {
                    int seekPos =
                        intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos =
                        intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track string, so the title is never left
                // blank by this branch.
                String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                if (null == nowPlayingText || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    /*
                     * Clear the text while stopped unless the status is 'no track'.
                     */
                    if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.selrinex.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title, and through setTrackTitle it also becomes
                // statusText.
                final String statusText =
                    intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                if (null != statusText)
                {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selrinex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the instance survived a configuration change; onPause resets the flag after
        // each pause.
        configRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        /*
         * Inflate the radio controls into the stub.
         */
        ViewStub musicControlStub =
            (ViewStub)findViewById(R.id.music_controls);
        if (null != musicControlStub)
        {
            // With NO_ID the inflated layout keeps its own ids, so findViewById can still reach
            // the play, pause, stop, title and time views by their ids.
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(View.NO_ID);

            View view = musicControlStub.inflate();
            // If inflation gives no view, the stub is hidden and all control lookups below find
            // nothing and are skipped.
            if (null == view)
            {
                musicControlStub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle =
                    (TextView)view.findViewById(R.id.track_title);

                if (null != trackTitle)
                {
                    try
                    {
                        // ColorParser.parse may throw IllegalArgumentException; if it does, the
                        // title keeps its layout color.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException iae)
                    {
                        // Ignore
                    }
                }
            }
        }
        
        // Each button is looked up only if not yet known and wired only if found, so a layout
        // without one of them still works.
        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        if (null == stopButton)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (null != stopButton)
            stopButton.setOnClickListener(this);
        
        // The theme id is resolved only once per instance and then applied to the action bar here
        // and again in onStart.
        if (actionBarTheme == -1)
            actionBarTheme = ThemeHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ThemeHelper.setupActionBar(actionBar, false, navigationHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, actionBarTheme);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        boolean trackInfoPending;
        
        if (null != savedInstanceState)
        {
            this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup counts as pending when an item was being fetched or the result dialog was
            // open. Either case makes the playlist load below use a max age of 0.
            trackInfoPending = (null != trackInfoItem) ? true : this.showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, so the dialog reopens scrolled to the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title, which also sets statusText again through setTrackTitle.
            if (null != statusText)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(
            		"StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a start without saved state may start track 0 automatically; a recreation after
        // rotation does not.
        firstLaunch = (null == savedInstanceState);

        // When the manager is already loading or expanding, no new request is sent. Only the flags
        // are set, and the spinner shows if an expansion is running.
        if (!Radio97382_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Radio97382_track_types,
                        R.array.Radio97382_track_files);

            if (this.playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. A saved list up to that age may be loaded, but while
                // track info is pending or showing the age is 0 instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built right away from four parallel resource arrays.
                // Repeat is fixed to OFF. On a fresh start neither a playlist nor a service exists
                // yet, so getShuffleMode gives SEQUENTIAL.
                playlist = new Playlist.PlaylistBuilder(this)
                    .setFolder("Radio97382/radio_playlist_464585_378700_97382")
                    .setResources(this,
                            R.array.Radio97382_track_files,
                            R.array.Radio97382_track_titles,
                            R.array.Radio97382_track_descriptions,
                            R.array.Radio97382_track_types)
                    .setLoadMode(LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(this.getClass().getName())
                    .build();

                updateListView(listView);
            }
        }
        else
        {
            // The chained assignment gives both flags the same result, but only on a fresh start;
            // after a recreation the values restored from saved state stand.
            if (null == savedInstanceState)
                needRefreshAction =
                    this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio97382_track_types,
                                R.array.Radio97382_track_files);
            
            if (Radio97382_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this,
                (LinearLayout)findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

        // getDefaultDisplay may return null, in which case the rotation stays -1.
        Display defaultDisplay =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != defaultDisplay)
            displayRotation = defaultDisplay.getRotation();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), actionBarTheme);
        
        // The play mode is read on every start, so changes made in preferences take effect when
        // the screen returns.
        playerType = PodcastPreferences.getPlayMode(this);
		
		// Binds at most once per start. bindPending covers the time between bindService and
		// onServiceConnected, and onStop resets both flags after it unbinds.
		if (!audioBound && !bindPending)
		{
		    bindPending = true;

		    Intent audioIntent = new Intent("com.selrinex.audio.action.START",
		    		null, this, AudioService.class);
		    // Player type extra 3, the same value that onClick puts on its play intent.
		    audioIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);

		    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so each start registers them again exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            filter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrinex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing on the first start, because the service is not bound yet; after a restart
        // it redraws from a service that is still bound.
        updateNowPlaying();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable lists are checked. The manager's saved status decides: EXPANDED expands
        // again, and SAVED loads the saved list with the 24-hour max age.
        if (playlistExpandable)
        {
            LifecycleHelper.onRestart();

            PlaylistStatus playlistStatus =
                Radio97382_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
	protected void onResume()
    {
		super.onResume();

        /*
         * Restore the saved list scroll position.
         */
        if (null != listState)
        {
            ListView list = getListView();
            list.onRestoreInstanceState(listState);
            // Cleared after use, so a later resume without a fresh save does not scroll the list
            // back again.
            listState = null;
        }

        LifecycleHelper.onResume(this);
	}

    @Override
    protected void onUserLeaveHint()
    {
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

        // The scroll position, player state and current track are written on every pause, so
        // updateListView can restore the scroll on the next build.
        savePlaybackState();

        configRetained = false;
	}

	@Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved only when expandable and when the manager is neither saving nor
        // expanding, so a save is not queued on top of one in progress.
        if (playlistExpandable
          && !Radio97382_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is reset together with audioBound, so the next onStart binds again.
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Nulling these makes the next user look the views up again, and a null titleView lets
        // updateNowPlaying write the title afresh.
        titleView = null;
        progressBar = null;

        // The blink and the progress tick are started again by onServiceConnected and
        // updateNowPlaying after the next onStart.
        if (null != blinker)
            blinker.stop();
        if (null != timeView)
        {
            timeView.setVisibility(View.VISIBLE);
            // Any progress tick still pending on the time view is removed.
            timeView.removeCallbacks(progressUpdater);
        }

        // The spinner is hidden while stopped; onCreateOptionsMenu only shows it again if
        // startProgressWhenReady is set.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        
        // A lookup still running is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (null != trackInfoTask)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        
        this.audioService = null;

        // The album art drawables are released with the view.
        if (null != albumArtView)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The list state is kept in the field as well as in the bundle.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (null != trackInfoItem)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null strings are stored too, and getString returns them as null on restore.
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

    /*
     * Put back the saved list state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Picked up by onResume, which applies the scroll state once.
        listState =  savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager service to expand the playlist from the
     * track resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selrinex.Radio97382.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio97382_PlaylistManager.class);

        // Only a skeleton list with folder, modes and owner. The manager fills it from the
        // resource ids passed in the extras, then saves it because SAVE_AFTER_EXPANDING is true,
        // and reports PLAYLIST_EXPANDED.
        Playlist expandedPlaylist =
            new Playlist.PlaylistBuilder(this)
                .setFolder("Radio97382/radio_playlist_464585_378700_97382")
                .setLoadMode(LoadMode.AUTOMATIC)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName())
                .build();

        if (null != expandedPlaylist)
        {
            // Set before startService so the manager finds the skeleton in its static field when
            // it handles the intent.
            Radio97382_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97382_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97382_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97382_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97382_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97382_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            showRefreshProgress();
        }
        else
        {
            // If no skeleton could be built, the user is told, and the list is redrawn with
            // whatever playlist the activity already has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
            .show();
            updateListView(getListView());
        }
    }

    private void updateListView(ListView listView)
    {
        // Returns at once without a list view, so neither the adapter nor the first-launch
        // autoplay is touched.
        if (null == listView)
            return;

        // The adapter is created on the first call; later calls only swap its playlist, so the
        // view keeps its adapter object.
        if (null == getListAdapter())
        {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97382));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)getListAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
            final String LIST_INDEX = "listIndex";
            final String LIST_TOP = "listTop";

            // Restores the scroll saved by savePlaybackState. With no saved values the list sits
            // at row 0 with offset 0.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            int listTop = prefs.getInt(LIST_TOP, 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        
        if (firstLaunch && null != playlist && null != audioService)
        {
            // Same first-launch rule as in onServiceConnected. Example: a fresh start while the
            // service is paused on another list starts track 0 here, and firstLaunch then turns
            // false so the connection callback does not repeat it.
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlaying))
            {
                playTrack(0);
            }
            firstLaunch = false;
        }
    }

    /*
     * Hands a new playlist to the service, keeping the current track
     * position when the service is playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (null != audioService && null != newPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                // Runs before the comparisons whenever the service has a list.
                Playlist.resetSeed();
                // If the service's list equals the activity's current one, no index is carried
                // over and only the playback state is copied. Otherwise the new list must be the
                // same playlist as the service's, or the method returns without handing it over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Starts from the service list's index. If that is -1, or the item there
                    // differs from what the service is playing, the playing item is searched in
                    // the new list, first as an item and then by URI. Example: the service list
                    // says index 4 but the playing item sits at index 6 of the new list, so the
                    // index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (-1 == index
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index)
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Both paths that reach here copy the service's playback state into the new list.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    private void playTrack(int index)
    {
        if (null != playlist)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so an adapter must already be set; the service is only
        // addressed when the item exists.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        if (null != audioItem && null != audioService)
        {
            // The service gets the list before the play intent, so the TRACK_INDEX extra refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            
            Intent audioIntent = new Intent(audioService.getPlayAction(),
            		null, this, audioService.getClass());
            audioIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
            
            startService(audioIntent);
            // Nulling titleView makes the next updateNowPlaying look the view up again and write
            // the new title.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind.
            // onServiceConnected then updates the display, so updateNowPlaying only runs here when
            // already bound.
            if (!audioBound)
            {
                bindPending = true;

                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onListItemClick (ListView list, View view, int position, long id)
    {
        // Row position plus offset gives the playlist index; with an offset of 0, row 5 plays
        // track 5.
        int index = playlistOffset + position;
        if (index >= 0)
            playTrack(index);

        super.onListItemClick(list, view, position, id);
    }

    // Persist repeat setting when changed.
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        // The mode goes to the service and the activity's list, and its name is stored under
        // REPEAT_MODE, where getRepeatMode reads it back. Menu items pass a null toast, so no text
        // shows for them.
        if (null != audioService)
            audioService.setRepeatMode(repeatMode);

        if (null != playlist)
            playlist.setRepeatMode(repeatMode);

        SharedPreferences prefs =
            getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    // Persist shuffle setting when changed.
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText)
    {
        // The activity's list and the service's list are updated separately, since they may or may
        // not be the same object. The name is stored under PLAYLIST_MODE, while getShuffleMode
        // reads the mode from the playlist or the service.
        if (null != playlist)
            playlist.setShuffleMode(shuffleMode);

        Playlist currentPlaylist =
            (null != audioService) ? audioService.getPlaylist() : null;
        if (null != currentPlaylist)
            currentPlaylist.setShuffleMode(shuffleMode);

        SharedPreferences prefs =
            getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (null != toastText && toastText.length() > 0)
            showToast(toastText);
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode playlistMode = null;

        if (null == playlistMode)
        {
            // Precedence is the activity's playlist, then the service, then SEQUENTIAL when
            // neither exists.
            if (null != playlist)
                playlistMode = playlist.getShuffleMode();
            else if (null != audioService)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private RepeatMode getRepeatMode()
    {
        // Reads the name stored by setRepeatMode, with OFF as the default; a stored text that is
        // no RepeatMode name makes valueOf throw.
        return RepeatMode.valueOf(
            getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    private void savePlaybackState()
    {
        // Saves the first visible row and the pixel offset of its top edge, which updateListView
        // feeds to setSelectionFromTop. Example: row 12 at the top with 30 px scrolled out of view
        // gives index 12 and top -30.
        int position = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null ? 0 : view.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
            final String LIST_INDEX = "listIndex";
            final String LIST_TOP = "listTop";
            final String PLAYER_STATE = "playerState";
            final String CURRENT_TRACK = "currentTrack";

            SharedPreferences.Editor putPrefs = prefs.edit();
            if (null != putPrefs)
            {
                putPrefs.putInt(LIST_INDEX, position);
                putPrefs.putInt(LIST_TOP, top);

                // The player state and current track are stored only when a playlist exists; the
                // scroll values are stored in every case.
                if (null != playlist)
                {
                    putPrefs.putString(PLAYER_STATE, playlist.getPlayerState().name());
                    putPrefs.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                putPrefs.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Find the MenuItem that we know has the ShareActionProvider
        if (optionsShareEnabled)
        {
            MenuItem menuShareItem = menu.findItem(R.id.share);
            if (menuShareItem != null)
            {
                // Get the provider and hold onto it to set/change the share intent.
                ShareActionProvider shareActionProvider =
                    (ShareActionProvider)menuShareItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    // Set the share intent of the share action provider.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item stays only for expandable lists. A spinner requested before the menu
        // existed is shown now that the item can be found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
            	showRefreshProgress();
            }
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
        // Handled items return true right away. Shuffle items set consumed to false after they
        // take effect, so they still reach ThemeHelper.handleOptionsItem and the superclass.
        // Repeat items do the same only when there is no playlist.
        boolean consumed = true;
        
        int itemId = item.getItemId();
        switch (itemId)
        {
        case R.id.stop:
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                		null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
        {
            // The scroll position is saved before the expansion replaces the list, so
            // updateListView can restore it afterwards.
            savePlaybackState();
            expandPlaylist();
            break;
        }

        case R.id.share:
        {
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            break;
        }
        
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            consumed = false;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            consumed = false;
            break;
        }
        case R.id.repeat_mode_off:
        {
            if (null != playlist)
                setRepeatMode(RepeatMode.OFF, null);
            else
                consumed = false;
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (null != playlist)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                consumed = false;
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (null != playlist)
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                consumed = false;
            break;
        }
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
            break;
        }
        default:
        {
            consumed = false;
            break;
        }
        }

        // Short-circuit: ThemeHelper and then the superclass see the item only while no earlier
        // step has consumed it.
        return consumed || ThemeHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound and holds the same playlist as the activity; most
        // playback broadcasts and the prev and next buttons depend on it.
        return (null != audioService && null != playlist
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;

        // The menu is built only for a row that maps to a valid playlist index.
        int index = info.position + playlistOffset;

        if (null != playlist && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (null != item)
            {
                menu.setHeaderTitle(item.getTitle());
                // The row position, not the playlist index, is the item id; onContextItemSelected
                // adds the offset back. The group id picks the action: 6 track info, 1 ringtone, 2
                // notification, 3 alarm, 4 share.
                menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag; notification, alarm and
            // share entries need only their flags.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	boolean consumed = true;
        int index = item.getItemId();
        // An id of -1 is not a row, so it goes to the superclass; any other id becomes a playlist
        // index by adding the offset.
        if (-1 == index)
            return super.onContextItemSelected(item);
        else
            index += playlistOffset;

        // The menu group chooses the action. In groups 1 to 4 a disabled flag falls through to
        // break and still reports the item as consumed.
        int group = item.getGroupId();
        switch (group)
        {
        case 1:
            if (ringtoneEnabled)
            {
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                return true;
            }
            break;
        case 2:
            if (notificationEnabled)
            {
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            }
            break;
        case 3:
            if (alarmEnabled)
            {
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                return true;
            }
            break;
        case 4:
            if (contextShareEnabled)
            {
                Intent shareIntent = null;

                if (null != playlist)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (null != selectedItem)
                    {
                        // The share text is built from the selected row's item, with the app name
                        // as the fallback when the built text is empty.
                        String text = buildNowPlayingText(selectedItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (null != shareIntent)
                    startActivity(shareIntent);
                return true;
            }
            break;
        // The item is stored and the progress dialog shown; the lookup itself starts in
        // onPrepareDialog, which reads trackInfoItem.
        case 6:
            if (null != playlist)
            {
                AudioItem trackInfoItem = playlist.getItem(index);
                if (null != trackInfoItem)
                {
                    trackInfoItem.getType().isLiveStream();
                    this.trackInfoItem = trackInfoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                    return true;
                }
            }
            break;


        /*
         * Download to cache group.
         */
        case 11:
        {
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                // Groups 11 and 12 download a cacheable, non-live item, with autoplay on for 11
                // and off for 12. They call the bound cache service, or send a DOWNLOAD intent
                // when it is not bound.
                if (null != audioItem && audioItem.isCacheable() &&
                		!audioItem.getType().isLiveStream())
                {
                    if (null != audioCacheService)
                    {
                        audioCacheService.downloadItem(audioItem.getUri(), false, true);
                    }
                    else
                    {
                        Intent cacheIntent =
                            new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.selrinex.extra.FROM_URI",
                                audioItem.getUri());
                        cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        case 12:
        {
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem && audioItem.isCacheable() &&
                		!audioItem.getType().isLiveStream())
                {
                    if (null != audioCacheService)
                    {
                        audioCacheService.downloadItem(audioItem.getUri(), false, false);
                    }
                    else
                    {
                        Intent cacheIntent =
                            new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                        AudioCacheService.class);
                        cacheIntent.putExtra("com.selrinex.extra.FROM_URI",
                                audioItem.getUri());
                        cacheIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        case 13:
        {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (null != playlist && null != audioCacheService)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    audioCacheService.cancelDownload(audioItem.getUri());
                }
            }
            break;
        }
        case 14:
            playTrack(index);
            break;
        case 15:
            playTrack(index);
            break;
        case 16:
        {
            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds.
            if (null != audioService && null != playlist &&
            		playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getPauseAction(),
                		null, this, audioService.getClass());
                startService(audioIntent);
            }
            break;
        }
        case 17:
        {
            if (null != audioService && null != playlist &&
            		playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.syncPlaylist();
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getStopAction(),
                		null, this, audioService.getClass());
                startService(audioIntent);
            }
            break;
        }
        case 18:
        {
            if (null != audioService && null != playlist)
            {
                boolean updated;
                // For the current track the position is reset and the cached byte count is set to
                // 0. For another row only the byte count is reset, and only when the cache service
                // is bound. The rows are redrawn whenever either happened.
                boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (currentTrack)
                {
                    audioService.syncPlaylist();
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    if (null != audioCacheService)
                        audioCacheService.setBytes(playlist.getUri(index), 0);
                    updated = true;
                }
                else if (null != audioCacheService)
                {
                    audioCacheService.setBytes(playlist.getUri(index), 0);
                    updated = true;
                }
                else
                {
                    updated = false;
                }
                
                if (updated)
                {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        case 19:
        {
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    // Deletes through the bound cache service, or sends a DELETE intent when it is
                    // not bound.
                    if (null != audioCacheService)
                    {
                        audioCacheService.deleteItem(audioItem.getUri());
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.selrinex.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.selrinex.extra.FROM_URI",
                        		audioItem.getUri());
                        startService(cacheIntent);
                    }
                }
            }
            break;
        }
        default:
        {
            return super.onContextItemSelected(item);
        }
        }
        
        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        LayoutInflater factory;
        Dialog dialog;

        switch (id)
        {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;

        case DIALOG_TRACK_INFO:
            factory = LayoutInflater.from(this);
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so a later save does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the lookup and removes the dialog, so the next showDialog
                    // creates a fresh one and prepares it again. The dialog is removed only when a
                    // task exists.
                    if (null != trackInfoTask)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Each section is shown only when its text is non-empty; otherwise its heading,
            // divider line and text are all set to GONE. An empty title falls back to the
            // track_has_no_title string instead.
            if (showingTrackInfo)
            {
                if (null != trackInfoView)
                {
                    TextView text;

                    // Title.
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != text)
                    {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    // Year.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    // Shoutcast.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }

                    // Description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (null != text)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; it is restored only when a description is shown.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (null != text)
                            text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // With no item to look up, the dialog is removed and a toast shown from a posted
            // runnable, after this callback returns.
            if (null == trackInfoItem)
            {
                if (null != uiHandler)
                {
                    uiHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio97382.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            
            // Live streams get station metadata through MetadataTask; other items go through the
            // asset or remote track-info tasks below.
            if (trackInfoItem.getType().isLiveStream())
            {
                final AudioItem item = trackInfoItem;
                this.trackInfoItem = item;

                final String urlString = item.getUri();
                MetadataTask.MetadataListener metadataListener =
                    new MetadataTask.MetadataListener()
                    {
                        public void onMetadata(ShoutcastInfo shoutcastMetadata)
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);  
                            Radio97382.this.trackInfoItem = null;

                            // ShoutcastInfo.empty() is compared by reference, so only that exact
                            // object counts as no data.
                            if (shoutcastMetadata != null 
                                    && shoutcastMetadata != ShoutcastInfo.empty())
                            {
                                String newline = System.getProperty("line.separator");

                                // A song title is appended after a blank line. Example: station
                                // "Radio" and song "Tune" give "Radio", an empty line, then
                                // "Tune"; without a song title only the station title remains.
                                if (shoutcastMetadata.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle =
                                        item.getTitle() + newline + newline
                                        + shoutcastMetadata.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.getTitle();
                                }

                                // Five lines: online or offline (any non-zero status counts as
                                // online), current and unique listeners, peak, maximum and
                                // bitrate.
                                trackInfoShoutcast = ((shoutcastMetadata.getStatus() != 0) ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newline + getString(R.string.metadata_current_listeners, shoutcastMetadata.getCurrentListeners(), shoutcastMetadata.getUniqueListeners())
                                        + newline + getString(R.string.metadata_peak_listeners, shoutcastMetadata.getPeakListeners())
                                        + newline + getString(R.string.metadata_max_listeners, shoutcastMetadata.getMaxListeners())
                                        + newline + getString(R.string.metadata_bitrate, shoutcastMetadata.getBitrate());
                            }
                            else
                            {
                                trackInfoTitle = item.getTitle();
                                trackInfoShoutcast = "";
                            }

                            // Station metadata has no artist, album or year, so those sections are
                            // hidden, and the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.getDescription();

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // The task is cleared before the result dialog opens, so a later
                            // cancel finds no task to stop.
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                MetadataTask metadataTask = new MetadataTask(metadataListener);
                trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { urlString });
            }
            else
            {
                final AudioItem item = trackInfoItem;
                this.trackInfoItem = item;

                final String urlString = item.getUri();
                TrackInfoListener listener = new TrackInfoListener()
                {
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        // Each lookup path ends the same way: remove the progress dialog, clear
                        // trackInfoItem, fill the fields and open DIALOG_TRACK_INFO.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);  
                        Radio97382.this.trackInfoItem = null;

                        trackInfoTitle = item.getTitle();

                        // A null result leaves artist, album and year empty, so only title and
                        // description show.
                        if (null != trackInfo)
                        {
                            trackInfoArtist = trackInfo.getArtist();
                            trackInfoAlbum = trackInfo.getAlbum();
                            trackInfoYear = trackInfo.getYear();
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
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;

                    try
                    {
                        String trackFileName = item.getUri();
                        // The asset path is the playlist folder, or the fixed folder when there is
                        // no playlist, then "/" and the item URI. An empty folder leaves the bare
                        // URI. Example: URI "a.mp3" becomes folder + "/a.mp3".
                        String folderName = null != playlist ? playlist.getFolder()
                            : "Radio97382/radio_playlist_464585_378700_97382";
                        if (null != folderName && !"".equals(folderName))
                            trackFileName = folderName + "/" + trackFileName;

                        AssetFileDescriptor afd = getAssets().openFd(trackFileName);
                        assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (null != uiHandler)
                        {
                            uiHandler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);  
                                    Radio97382.this.trackInfoItem = null;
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
                }
                else
                {
                    // Items that are neither assets nor live streams are looked up by URI in
                    // RemoteTrackInfoTask.
                    RemoteTrackInfoTask remoteTrackInfoTask =
                        new RemoteTrackInfoTask(listener);
                    trackInfoTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(new String[] { urlString });
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // Defaults to true, so a missing TelephonyManager counts as telephony; only
        // PHONE_TYPE_NONE makes the result false.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        
        return hasTelephony;
    }

    private void setRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (null != playlist)
            {
                AudioItem selectedItem =
                    (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (null != selectedItem)
                {
                    // Live streams are refused, and a plain ringtone also needs telephony;
                    // notification and alarm sounds do not.
                    if (selectedItem.getType().isLiveStream())
                    {
                        Toast.makeText(Radio97382.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                        Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio97382.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is done by SetRingtoneService with the item, the playlist
                        // folder and the type; its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(Radio97382.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(Radio97382.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio97382.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio97382.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeLabel(int type)
    {
        String ringtoneTypeLabel = null;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeLabel;
    }
    
    private Intent createShareIntent()
    {
        String nowPlayingText = "";
        // Precedence: an active service supplies its now-playing text and a shareable URI;
        // otherwise the playlist's current item is used; if the text is still empty, the app name
        // fills in.
        if (null != audioService && audioService.isActive())
        {
            String textLine1 = audioService.getNowPlayingText();
            if (null != textLine1 && textLine1.length() > 0
              && !textLine1.equals(getString(R.string.no_track)))
            {
                // Text equal to the no_track string is left out, so only a URI or the fallback can
                // follow.
                nowPlayingText = getString(R.string.listening_to, textLine1);
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (null != audioItem && audioItem.hasShareableUri())
            {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += audioItem.getUri();
            }
        }
        else if (null != playlist && playlist.getCurrentIndex() != -1)
        {
            // buildNowPlayingText already wraps its text in the listening_to string.
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0)
            nowPlayingText = getString(R.string.listening_to, ThemeHelper.getAppName(this, actionBarTheme));

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
        return shareIntent;
    }
    
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "T", artist "A", no album, year "Y" give "T (A, Y)"; with a shareable
        // URI, a space and the URI follow.
        String nowPlayingText = "";
        if (null != item)
        {
            String textLine1 = item.getTitle();
            if (null != textLine1 && textLine1.length() > 0)
            {
                String textLine2 = item.getArtist();
                String textLine3 = item.getAlbum();
                String textLine4 = item.getYear();

                boolean hasLine2 = (null != textLine2 && textLine2.length() > 0);
                boolean hasLine3 = (null != textLine3 && textLine3.length() > 0);
                boolean hasLine4 = (null != textLine4 && textLine4.length() > 0);
                
                nowPlayingText = textLine1;
                if (hasLine2 || hasLine3 || hasLine4)
                {
                    nowPlayingText += " (";
                    if (hasLine2)
                    {
                        nowPlayingText += textLine2;
                        if (hasLine3)
                            nowPlayingText += ", " + textLine3;
                        if (hasLine4)
                            nowPlayingText += ", " + textLine4;
                    }
                    else if (hasLine3)
                    {
                        nowPlayingText += textLine3;
                        if (hasLine4)
                            nowPlayingText += ", " + textLine4;
                    }
                    else if (hasLine4)
                    {
                        nowPlayingText += textLine4;
                    }

                    nowPlayingText += ")";
                }

                if (item.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.getUri();
                }
            }
            else
            {
                // With no title the URI alone is used, if it is non-empty.
                String textLine2 = item.getUri();
                if (null != textLine2 && textLine2.length() > 0)
                {
                    nowPlayingText = item.getUri();
                }
            }
        }
        
        // The result is always wrapped in the listening_to string, even when the text inside is
        // empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View v)
    {
        if (null != v)
        {
            int id = v.getId();

            // Play hands the list to the service and sends the list's current index, or 0 when
            // there is no list.
            if (id == R.id.play)
            {
                if (null != audioService)
                {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                    		null, this, audioService.getClass());

                    audioIntent.putExtra("com.selrinex.extra.TRACK_INDEX", (null != playlist)
                        ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (null != audioService)
                {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                    		null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (null != audioService)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                    		null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows redraw, without playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                    		null, this, audioService.getClass());
                    startService(intent);
                }
                else if (null != playlist)
                {
                    playlist.previous();

                    BaseAdapter adapter =
                        (BaseAdapter)getListAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                    		null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (null != playlist)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    BaseAdapter adapter =
                        (BaseAdapter)getListAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                ShuffleMode shuffleSetting = getShuffleMode();

                if (shuffleSetting == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Repeat cycles by the saved preference: OFF to ONE_TRACK, to ALL_TRACKS, and back
                // to OFF, with a toast for each step.
                RepeatMode repeat = getRepeatMode();

                switch (repeat)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        // With the refresh item present the spinner shows now; otherwise the request is kept for
        // onCreateOptionsMenu to replay.
        if (null != refreshMenuItem)
        {
        	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        // Also clears any pending request, so a menu built later does not start the spinner.
        if (null != refreshMenuItem)
        	refreshMenuItem.setActionView(null);

        startProgressWhenReady = false;
    }

    private void updateNowPlaying()
    {
        // Nothing is updated unless the service holds this list, matching the filter in
        // AudioServiceReceiver.
        if (null != audioService && isPlayingPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is written only when titleView is null, that is, after onStop or
                // playTrack has cleared it.
                if (null == titleView)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time shows 0:00.
                if (-1 != position)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && null != timeView)
                {
                	// Removing before posting keeps at most one tick queued on the time view, with
                	// the first tick one second later.
                	timeView.removeCallbacks(progressUpdater);
                	timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
            	setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        // Each tick updates the bar and the time and posts itself again 1000 ms later while the
        // service is playing. Once playback stops, the chain ends.
        public void run()
        {
            if (null != audioService)
            {
                if (null != progressBar)
                {
                    int position = audioService.getPosition();
                    if (-1 != position)
                    {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (-1 != position)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    	timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void loadPlaylist(long maxAgeMS)
    {
        // The reply comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved list meets the
        // max age, which in turn triggers expandPlaylist.
        Intent intent = new Intent("com.selrinex.Radio97382.PlaylistManager.action.LOAD",
                null, this, Radio97382_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97382_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.selrinex.Radio97382.PlaylistManager.action.SAVE",
                null, this, Radio97382_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97382_playlist.json");
        // The list is placed in the manager's static field before the SAVE intent, so the manager
        // writes this list.
        Radio97382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause shows only when the service plays this activity's list; in any other case the play
        // button shows. Example: playing another playlist gives true && false, so play stays
        // visible.
        boolean isImminent = (isPlaying && isPlayingPlaylist());

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setVisibility(isImminent ? View.GONE : View.VISIBLE);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setVisibility(isImminent ? View.VISIBLE : View.GONE);
    }

    private void showToast(String text)
    {
        if (null != text && text.length() > 0)
        {
            // One toast is created lazily and reused; each call replaces its text and shows it
            // again.
            if (null == lastToast)
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != lastToast)
            {
                lastToast.setText(text);
                lastToast.show();
            }
        }
    }

    private void setTimeText(String text)
    {
        // The time view is found lazily and cached; without one the text is dropped.
        if (null == timeView)
            timeView = (TextView) findViewById(R.id.time_current);
        if (null != timeView)
            timeView.setText(text);
    }
    
    private void setTrackTitle(String text)
    {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track checks still see the latest text.
        statusText = text;
        
        if (null == titleView)
            titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView)
            titleView.setText(text);
    }

    /**
     * Synchronizes the cache item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, player and cache service the background work reads.
         */
        Radio97382 activity;

        protected final Object doInBackground(Object[] params)
        {
            boolean removedAny = false;
            
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (null == activity.playlist || null == activity.audioCacheService)
            {
                if (null != activity.playlist)
                {
                    if (null != activity.audioCacheService)
                    {
                    }
                }
            }
            else
            {
                // offline and prefetchAll are read once per run from CacheSettings.
                boolean offline = CacheSettings.isCacheEnabled();
                boolean prefetchAll = CacheSettings.isAutoDownload();
                
                if (null != activity.audioService)
                {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this list, items are compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem nowPlayingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int maxCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // early.
                    for (int ix = 0; ix < maxCount && !isCancelled(); ++ix)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (null != item)
                        {
                            String url = item.getUri();
                            boolean isCurrentItem = item.isSameAs(nowPlayingItem);
    
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isComplete())
                                {
                                    // A completed entry loses its saved mark when caching is off
                                    // or its file no longer exists on disk.
                                    boolean remove = !offline
                                        || (null == activity.audioCacheService
                                            || null == url || 0 >= url.length()
                                            || !(new File(activity.audioCacheService.getFilePath(url))).exists());
                                    if (remove)
                                    {
                                        activity.audioCacheService.setSaved(url, false);
                                        removedAny = true;
                                    }
                                }
    
                                CacheItem.CacheState cacheState = cacheItem.getState();
                                // With auto-download on, queued cacheable non-live items start
                                // downloading without autoplay.
                                if (prefetchAll && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable())
                                    {
                                    	if (!item.getType().isLiveStream())
                                    		activity.audioCacheService.downloadItem(item.getUri(), false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING 
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that is no longer the current
                                    // item of the played list is set to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentItem)
                                    {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.STOPPED);
                                        removedAny = true;
                                    }
                                }
                            }
    
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these changes counts as
                            // a change in the result.
                            if (isPlayingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.STREAMING);
                                        removedAny = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url,
                                                CacheItem.CacheState.PLAYING);
                                        removedAny = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url,
                                            CacheItem.CacheState.PAUSED);
                                    removedAny = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    /*
                     * Without the player only drop cache entries whose files are gone.
                     */
                    int maxCount = activity.playlist.size();
                    for (int ix = 0; ix < maxCount && !isCancelled(); ++ix)
                    {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (null != item)
                        {
                            String url = item.getUri();
                            
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isComplete())
                                {
                                    boolean remove = !offline
                                        || (null == activity.audioCacheService
                                            || null == url || 0 >= url.length()
                                            || !(new File(activity.audioCacheService.getFilePath(url))).exists());
                                    if (remove)
                                    {
                                        activity.audioCacheService.setSaved(url, false);
                                        removedAny = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // True when any entry changed, which tells onPostExecute to redraw the list.
            return new Boolean(removedAny);
        }

        /** Refreshes the list when any cache state changed. */
        protected final void onPostExecute(Object result)
        {
            Boolean removedAnyItem = (Boolean)result;
            // A cancelled run does not touch the list, even if it changed entries before it
            // stopped.
            if (!isCancelled())
            {
                if (removedAnyItem.booleanValue())
                {
                    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }
}
