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
 * A list-based UI for playing Radio97385.
 */
public class Radio97385 extends SherlockListActivity implements View.OnClickListener {

    private static boolean defaultFlag = true;

    private boolean cacheBound;
    /**
     * Bound cache service, set only by audioCacheServiceConnection. While it is null, the download
     * and delete actions in onContextItemSelected start AudioCacheService with an intent instead,
     * the cancel action does nothing, and CacheSyncTask returns false without touching any entry.
     */
    private AudioCacheService audioCacheService;
    private CacheLoadTask cacheHelper;

    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills the views
     * inside it and onSaveInstanceState reads its scroll offset, so both depend on that dialog
     * having been created first.
     */
    private View trackInfoView;
    /**
     * Shared by every instance; onCreate resolves the "list" entry through it when setting up the
     * action bar.
     */
    private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it from
     * ThemeHelper.getThemeId, and it is then used for action bar theming and for the app name in
     * share text.
     */
    int iconResId = -1;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Overwritten from PodcastPreferences.getPlayMode on every onStart, so the initial STREAM
     * value only holds until the first start.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Registered in onStart and set back to null in onStop, so a non-null value means the receiver
     * is currently registered; audioServiceReceiver and ringtoneReceiver follow the same rule.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu can show the spinner later. It is saved in the Bundle, so a spinner
     * requested before recreation still appears afterwards.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It becomes true once the playlist is
     * known to be expandable, because only that kind of playlist can be re-expanded through the
     * manager.
     */
    private boolean refreshPending;
    /**
     * Held only while refreshPending keeps the item in the menu, so showRefreshProgress and
     * hideRefreshProgress can swap its action view; null otherwise.
     */
    private MenuItem refreshMenuItem;

    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the first
     * connection is still pending; onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Scroll state of the list, taken in onSaveInstanceState or onRestoreInstanceState and applied
     * once in onResume, after which it is cleared.
     */
    private Parcelable listState;

    /**
     * Scroll offset of the track info text, saved while the dialog is open and reapplied the next
     * time it is prepared; every new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are kept in fields and in the Bundle so a dialog
     * that was open before recreation can be refilled; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved in the
     * Bundle so the lookup can be restarted after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel listener and in onDestroy;
     * each result listener sets it back to null when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; cleared by its OK button and by cancelling it, and saved
     * so onCreate can tell that a restored dialog is expected.
     */
    boolean showingTrackInfo;

    /**
     * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled between items, so
     * cancelling ends its loop early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the context menu. Each one gates both adding an entry in
     * onCreateContextMenu and acting on it in onContextItemSelected; of these switches, only
     * shareEnabled starts out true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item in the options menu, not in the context menu; when false,
     * onCreateOptionsMenu removes that item.
     */
    private boolean shareMenuEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Whether the playlist comes from Radio97385_PlaylistManager through load, expand and save
     * requests, rather than being built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state, so only a fresh launch may auto-start track 0.
     * Whichever of refreshListView and onServiceConnected first has both the playlist and the
     * service clears it.
     */
    private boolean needsInitialSync;
    private boolean retainingInstance;
    /**
     * Added to each list position to get the playlist index in the click and context-menu
     * handlers; with an offset of 0, row 3 is track 3.
     */
    private int listOffset;
    private Playlist playlist;

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the lookup, whose listener then shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Last text given to setTrackTitle. It is saved in the Bundle so the title reappears after
     * recreation, and it is compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    /**
     * Visibility the next blink tick applies. While false, a tick hides the time; each tick then
     * flips it, so ticks alternate between hidden and shown, starting with hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed time while playback is paused. It is started on a Paused state and
     * stopped on Stopped, Playing, Preparing and in onStop, with the view set back to VISIBLE each
     * time so a stop does not leave it hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            // The view is looked up lazily by setCurrentTime, so a tick can arrive before it
            // exists; such ticks are skipped without flipping the state.
            if (Radio97385.this.currentTimeView != null) {
                if (Radio97385.this.blinkVisible) {
                    Radio97385.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio97385.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio97385.this.blinkVisible = !Radio97385.this.blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed on the main thread, so posted runnables run there;
     * onPrepareDialog uses it to defer dialog removal and display until the current showDialog
     * call has finished.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Reused for every status message, so a new message replaces the one on screen instead of
     * queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * Builds the UI, restores saved state, then chooses where the playlist comes from. Order
     * matters: the control buttons exist only after the ViewStub is inflated, and the saved track
     * info fields must be read before the playlist load age is chosen.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(com.selrinex.R.layout.audio_list);

        // Swaps the radio_controls layout into the music_controls stub. Setting the inflated id to
        // NO_ID keeps the ids declared in that layout, which the findViewById calls below and the
        // later lazy lookups rely on.
        ViewStub stub = (ViewStub) findViewById(com.selrinex.R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(com.selrinex.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView) inflated.findViewById(com.selrinex.R.id.track_title);

                if (textView != null) {
                    try {
                        // A parse failure is swallowed, which leaves the text colour from the
                        // layout.
                        int trackTitleColor = ColorParser.parse("#bebebe");
                        textView.setTextColor(trackTitleColor);

                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Looked up after the stub is inflated because the buttons live in that layout. A listener
        // is attached only when its button is present, and onClick dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.selrinex.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.selrinex.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(com.selrinex.R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        if (this.iconResId == -1) {
            this.iconResId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, this.iconResId);
        }

        ListView listView = this.getListView();
        // Long-pressing a row now calls onCreateContextMenu with that row's position.
        this.registerForContextMenu(listView);

        boolean needsTrackInfoRestore;
        // Restores the track info dialog state, the status title and the menu flags written by
        // onSaveInstanceState; the key strings must match the ones used there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the info dialog was open; it forces an immediate
            // reload below.
            needsTrackInfoRestore = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title right away, before the service is bound and can supply one.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needsTrackInfoRestore = false;
        }

        this.needsInitialSync = savedInstanceState == null;

        // When the manager is idle, an expandable playlist is requested from it and the refresh
        // item is enabled; otherwise the playlist is built here from the four resource arrays and
        // shown at once. While the manager is still loading or expanding for an earlier instance,
        // nothing is requested again, and its broadcast delivers the playlist later.
        if (!Radio97385_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.selrinex.R.array.Radio97385_track_types, com.selrinex.R.array.Radio97385_track_files);
            long maxAge;
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // The age limit sent to the manager is 86,400,000 ms (24 hours), or 0 when a track
                // info dialog is being restored, for example after a rotation with the dialog
                // open.
                maxAge = this.showingTrackInfo || needsTrackInfoRestore ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                // With no manager involved the playlist is complete here, so the adapter is
                // created straight away; in the load path, playlist stays null until
                // PLAYLIST_LOADED arrives.
                this.playlist = (new Playlist.PlaylistBuilder(this)).setFolder("Radio97385/radio_playlist_464585_378700_97385").setResources(this, com.selrinex.R.array.Radio97385_track_files, com.selrinex.R.array.Radio97385_track_titles, com.selrinex.R.array.Radio97385_track_descriptions, com.selrinex.R.array.Radio97385_track_types).setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(this.getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.refreshListView(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved
                // PlaylistIsExpandable value stands.
                this.playlistExpandable = Playlist.isExpandable(this, com.selrinex.R.array.Radio97385_track_types, com.selrinex.R.array.Radio97385_track_files);
                this.refreshPending = this.playlistExpandable;
            }

            // Re-shows the spinner for an expansion that is still running; progressPending carries
            // the request until the menu exists.
            if (Radio97385_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) this.findViewById(com.selrinex.R.id.contentLayout);
        LifecycleHelper.onCreate(this, contentLayout);
        ActivityHelper.init(this);
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Binds AudioService and registers the three receivers that onStop removes again. Each step is
     * guarded, so a start that follows a stop rebinds and re-registers once, and a bind still in
     * flight is not repeated.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), this.iconResId);
        this.playbackType = PodcastPreferences.getPlayMode(this);
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
            // audioServiceConnection.onServiceConnected, which does the first now-playing update
            // and the playlist handover.
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        if (this.audioServiceReceiver == null) {
            // Service broadcasts for AudioServiceReceiver, which acts on state changes, position,
            // now-playing text and errors.
            intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setAsSound starts.
            intentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            // Answers to the load, expand and save requests sent to Radio97385_PlaylistManager,
            // handled by PlaylistManagerReceiver.
            intentFilter = new IntentFilter("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selrinex.Radio97385.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Returns at once if the service is not bound yet; on the first start, the connection
        // callback does this update instead.
        this.updateNowPlaying();
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED triggers a new expansion and SAVED triggers a reload with the
     * 24-hour age limit. Any other status leaves the current playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Radio97385_PlaylistManager.getStatus(this);
            long maxAge;
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                maxAge = 86400000L;
                this.loadPlaylist(maxAge);
            }
        }

    }

    protected void onResume() {
        super.onResume();
        // Applies the list scroll state saved before recreation, after refreshListView may already
        // have positioned the list from preferences; clearing it keeps a later resume from jumping
        // back.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Each pause stores the list position and player state, so the next refreshListView can reopen
     * the list where it was.
     */
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        this.savePlaybackState();
        // retainingInstance stays true only from a configuration-change retain until the next
        // pause.
        this.retainingInstance = false;
    }

    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved here unless the manager is
     * already busy saving or expanding one.
     */
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio97385_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelled because the task reads the service and cache fields that are released here.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioBound) {
            // Unbinds only when a connection was made; both flags are cleared so the next onStart
            // binds again.
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Restarted by onServiceConnected after the next onStart rebinds to a paused service; the
        // progress updates are restarted by updateNowPlaying in onStart.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            // Removes the pending progressUpdater ticks that were posted on this view.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // Cleared so both views are found again after a restart; a null trackTitleView also lets
        // updateNowPlaying take the title from the service once more.
        this.trackTitleView = null;
        this.seekBar = null;
        // Drops the spinner and any pending request for it, since the receivers that would end it
        // are now unregistered.
        this.hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    /**
     * Cancelling the lookup keeps its listener from showing a dialog on a destroyed activity; the
     * album art drawables are released and the service reference is dropped.
     */
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }

    }

    /**
     * Marks a configuration change in progress; onPause sets it back to false.
     */
    public Object onRetainNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The list state is also kept in listState, so
     * onResume reapplies it even when the activity is only stopped and restarted without being
     * recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is measured only while it is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.selrinex.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Spinner and refresh-item flags, so the menu built after recreation matches the menu
        // before it.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Called after onStart and before onResume, which is where listState is applied.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The playlist
     * skeleton (folder, modes, owner) goes through the manager's static setPlaylist before the
     * service starts, while the array resource ids, file name and save flag travel in the intent.
     * The result comes back as PLAYLIST_EXPANDED, which installs the playlist and hides the
     * spinner shown here.
     */
    private void expandPlaylist() {
        Intent startExpanding = new Intent("com.selrinex.Radio97385.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio97385_PlaylistManager.class);
        Playlist playlist = (new Playlist.PlaylistBuilder(this)).setFolder("Radio97385/radio_playlist_464585_378700_97385").setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(this.getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            Radio97385_PlaylistManager.setPlaylist(playlist);
            startExpanding.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", com.selrinex.R.array.Radio97385_track_files);
            startExpanding.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", com.selrinex.R.array.Radio97385_track_titles);
            startExpanding.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selrinex.R.array.Radio97385_track_descriptions);
            startExpanding.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selrinex.R.array.Radio97385_track_types);
            startExpanding.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97385_playlist.json");
            startExpanding.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(startExpanding);
            this.showRefreshProgress();
        } else {
            // If no playlist could be built, a toast explains this and the list is redrawn with
            // the current playlist.
            Toast.makeText(this, com.selrinex.R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListView(this.getListView());
        }

    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards. It then restores the scroll position from preferences and, on a fresh
     * launch, may start playback.
     */
    private void refreshListView(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, com.selrinex.R.layout.audio_list_row_radio97385));
            } else {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) this.getListAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Index and pixel offset stored by savePlaybackState, both 0 when nothing was
                // saved; for example, index 5 with top -20 shows row 5 with 20 px scrolled off the
                // top.
                int savedIndex = prefs.getInt("listIndex", 0);
                int index = prefs.getInt("listTop", 0);
                ListView listView1 = this.getListView();
                listView1.setSelectionFromTop(savedIndex, index);
            }

            // Because && binds tighter than ||, track 0 starts when the service is stopped, or
            // when it is paused on a different playlist; a service paused on this playlist, or
            // playing, is left alone. The flag is cleared either way, so this runs once per
            // launch.
            if (this.needsInitialSync && this.playlist != null && this.audioService != null) {
                boolean arePlaylistsSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !arePlaylistsSame) {
                    this.playTrack(0);
                }

                this.needsInitialSync = false;
            }

        }
    }

    /**
     * Starts the track at trackIndex. The playlist's current index is set first, then the playlist
     * is handed to the service and a play intent carrying TRACK_INDEX is started. If the service
     * is not bound yet, the same intent is used to bind, and onServiceConnected updates the
     * display when the binder arrives.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter must already be set, because the item is read from it; a track is played
        // only when the item is non-null and the service is bound.
        AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(trackIndex);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            this.audioService.setAutoPlay(false);
            Intent startPlaying = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startPlaying.putExtra("com.selrinex.extra.TRACK_INDEX", trackIndex);
            this.startService(startPlaying);
            // Cleared so updateNowPlaying rereads the title from the service for the new track.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(startPlaying, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row becomes a playlist index through listOffset; a negative result plays
        // nothing.
        int trackIndex = this.listOffset + position;
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies repeatMode to the service and the playlist, then stores its name under REPEAT_MODE
     * in the com.selrinex.AudioActivity preferences, where getRepeatMode and the repeat cycling in
     * onClick read it. A non-empty statusText is shown as a toast; the menu items pass null so
     * they stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                boolean success = editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showStatusToast(statusText);
        }

    }

    /**
     * Applies shuffleMode to this activity's playlist and to whatever playlist the service holds,
     * which may be a different one, then stores its name under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (this.playlist != null) {
            this.playlist.setShuffleMode(shuffleMode);
        }

        Playlist activePlaylist = null;
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.setShuffleMode(shuffleMode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                boolean success = editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            this.showStatusToast(statusText);
        }

    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE name, then this playlist's
     * mode, then the service's mode, then SEQUENTIAL. Example: with nothing stored, playlist null
     * and the service bound, the service's mode is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences modePrefs = this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
        String modeName = modePrefs != null ? modePrefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.getShuffleMode();
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(this.getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Records the first visible row and its top edge, which is negative when the row is partly
     * scrolled off, in the activity's own preferences file, separate from the
     * com.selrinex.AudioActivity file. The player state and current track are added only when a
     * playlist exists.
     */
    private void savePlaybackState() {
        ListView listView = this.getListView();
        int index = listView.getFirstVisiblePosition();
        View topItem = listView.getChildAt(0);
        int offset = topItem == null ? 0 : topItem.getTop();
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                boolean success = editor.commit();
            }
        }

    }

    /**
     * Builds the options menu from two resources. The share item is wired to a ShareActionProvider
     * only when shareMenuEnabled is set. The refresh item is kept only when refreshPending is set,
     * and is then remembered so a spinner requested before the menu existed can now be shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        menuInflater.inflate(com.selrinex.R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.selrinex.R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(com.selrinex.R.id.share);
        }

        menuInflater.inflate(com.selrinex.R.menu.default_options_menu, menu);
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(com.selrinex.R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.selrinex.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position before re-expanding. The shuffle cases leave handled false,
     * and any item not handled here is offered first to ThemeHelper.handleOptionsItem and then to
     * the superclass, in that order because of short-circuiting.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.selrinex.R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            case com.selrinex.R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case com.selrinex.R.id.share:
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            case com.selrinex.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.selrinex.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.selrinex.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.selrinex.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.selrinex.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.selrinex.R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                }
                Toast.makeText(this, com.selrinex.R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
        }

        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist is loaded, and the service holds that same
     * playlist. It gates all of AudioServiceReceiver and decides whether prev and next go to the
     * service or only move the local cursor.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected turns back into a track index; for example, long-pressing row 2
     * with sharing on adds an item with group 4 and id 2. Nothing is added for an index the
     * playlist rejects.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackIndex = this.listOffset + info.position;
        boolean haveValidSelection = this.playlist != null && this.playlist.isValidIndex(trackIndex);
        if (haveValidSelection) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            // Track info is offered only when the playlist returns an item; otherwise a generic
            // header is used.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, com.selrinex.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.selrinex.R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, which isPhoneSupported checks.
            if (this.ringtoneEnabled && this.isPhoneSupported()) {
                menu.add(1, info.position, 0, com.selrinex.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, com.selrinex.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, com.selrinex.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, info.position, 0, com.selrinex.R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, using the item id as the row
     * position. Every known group reports handled, even when its feature switch or a missing
     * service meant nothing was done, so the menu closes; unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int selectedButton = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (selectedButton != -1) {
            int trackIndex = this.listOffset + selectedButton;
            Intent shareIntent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                    handled = true;
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    handled = true;
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    }

                    handled = true;
                    break;
                case 4:
                    if (this.shareEnabled) {
                        shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // describeItem builds the shared text; if it comes back empty, the
                                // text names the app instead.
                                String shareText = this.describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(com.selrinex.R.string.listening_to, ThemeHelper.getAppName(this, this.iconResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, com.selrinex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.selrinex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    handled = true;
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // Storing the item and showing the progress dialog is enough, because
                            // onPrepareDialog for that dialog starts the lookup.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    handled = true;
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Groups 11 and 12 download a cacheable, non-live item and differ only in
                        // the autoplay flag. Without a bound cache service, the request goes to
                        // AudioCacheService as a DOWNLOAD intent with the URI and AUTOPLAY extras.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.getUri(), false, true);
                            } else {
                                shareIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                shareIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                this.startService(shareIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.getUri(), false, false);
                            } else {
                                shareIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                shareIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                this.startService(shareIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                case 13:
                    // Cancelling requires the bound cache service; without it, this group does
                    // nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }

                    handled = true;
                    break;
                // Both groups simply play the selected track.
                case 14:
                    this.playTrack(trackIndex);
                    handled = true;
                    break;
                case 15:
                    this.playTrack(trackIndex);
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only when the selected row is the current track of the
                    // playlist the service holds; otherwise nothing is sent.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.syncPlaylist();
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    handled = true;
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.syncPlaylist();
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }

                    handled = true;
                    break;
                // Resets the selected track. For the service's current track it also rewinds
                // playback, and for any track it zeroes the cached byte count when the cache
                // service is bound. The list is redrawn only when one of these happened, as
                // recorded in found.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaylistTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean found;
                        if (isPlaylistTrack && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setBytes(this.playlist.getUri(trackIndex), 0);
                            }
                            found = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setBytes(this.playlist.getUri(trackIndex), 0);
                            found = true;
                        } else {
                            found = false;
                        }

                        if (found) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                case 19:
                    // Deletes the cached copy, either directly through the bound service or
                    // through a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                shareIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
                                this.startService(shareIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the three dialogs by id. The track info dialog's OK button and cancel both clear
     * showingTrackInfo, so a later recreation does not reopen it. The progress dialog's cancel
     * stops the running lookup and removes the dialog, but only while a task exists.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Radio97385.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio97385.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio97385.this.trackInfoTask != null) {
                            Radio97385.this.trackInfoTask.cancel(true);
                            Radio97385.this.trackInfoTask = null;
                            Radio97385.this.trackInfoItem = null;
                            // Removing the dialog, rather than just dismissing it, discards it so
                            // the next request creates a fresh one.
                            Radio97385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the dialogs just before they are shown. For track info, each section is a heading, a
     * divider line and a text view, all shown when its field is non-empty and all set GONE
     * otherwise. For the progress dialog, this preparation step is what starts the lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView artistText;
        View descriptionHeading;
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // artistText first holds the title view; the variable is reused for the artist
                // text below.
                artistText = (TextView) this.trackInfoView.findViewById(com.selrinex.R.id.title_text);
                if (artistText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        artistText.setText(this.trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // hiding the row.
                        artistText.setText(this.getString(com.selrinex.R.string.track_has_no_title));
                    }
                }

                // The local names are reused from section to section: descriptionHeading holds
                // each heading in turn and yearHeading holds each divider line, whatever their
                // names say.
                descriptionHeading = this.trackInfoView.findViewById(com.selrinex.R.id.artist_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.selrinex.R.id.artist_line);
                artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = this.trackInfoView.findViewById(com.selrinex.R.id.album_heading);
                TextView albumLine = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                View yearHeading;
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    yearHeading = this.trackInfoView.findViewById(com.selrinex.R.id.album_line);
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setText(this.trackInfoAlbum);
                        albumLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    yearHeading = this.trackInfoView.findViewById(com.selrinex.R.id.album_line);
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = this.trackInfoView.findViewById(com.selrinex.R.id.year_heading);
                yearHeading = this.trackInfoView.findViewById(com.selrinex.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = this.trackInfoView.findViewById(com.selrinex.R.id.shoutcast_heading);
                yearHeading = this.trackInfoView.findViewById(com.selrinex.R.id.shoutcast_line);
                TextView shoutcastLine = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setText(this.trackInfoShoutcast);
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = this.trackInfoView.findViewById(com.selrinex.R.id.description_heading);
                yearHeading = this.trackInfoView.findViewById(com.selrinex.R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                final ScrollView scrollView;
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // ScrollView clamps scrollTo to its content, so scrolling before layout
                        // could not reach the saved offset.
                        scrollView = (ScrollView) this.trackInfoView.findViewById(com.selrinex.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio97385.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the pending item: live streams query stream metadata with
            // MetadataTask, assets are read through AssetInfoTask, and anything else goes to
            // RemoteTrackInfoTask. Each listener removes the progress dialog, fills the track info
            // fields and shows the info dialog.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    this.trackInfoItem = item;
                    MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
                        public final void onMetadata(ShoutcastInfo info) {
                            Radio97385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Radio97385.this.trackInfoItem = null;
                            // The comparison is by reference to the shared empty instance, so only
                            // that exact sentinel or null counts as having no metadata.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String newLine = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    // The song title goes under the station title after a blank
                                    // line; for example, station S and song T give S, an empty
                                    // line, then T.
                                    Radio97385.this.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
                                } else {
                                    Radio97385.this.trackInfoTitle = item.getTitle();
                                }

                                // The stream section has five lines: online or offline (any
                                // nonzero status counts as online), current and unique listeners,
                                // peak listeners, maximum listeners, and bitrate.
                                Radio97385.this.trackInfoShoutcast = (info.getStatus() != 0 ? Radio97385.this.getString(com.selrinex.R.string.metadata_status_online) : Radio97385.this.getString(com.selrinex.R.string.metadata_status_offline)) + newLine + Radio97385.this.getString(com.selrinex.R.string.metadata_current_listeners, new Object[]{info.getCurrentListeners(), info.getUniqueListeners()}) + newLine + Radio97385.this.getString(com.selrinex.R.string.metadata_peak_listeners, new Object[]{info.getPeakListeners()}) + newLine + Radio97385.this.getString(com.selrinex.R.string.metadata_max_listeners, new Object[]{info.getMaxListeners()}) + newLine + Radio97385.this.getString(com.selrinex.R.string.metadata_bitrate, new Object[]{info.getBitrate()});
                            } else {
                                Radio97385.this.trackInfoTitle = item.getTitle();
                                Radio97385.this.trackInfoShoutcast = "";
                            }

                            // Stream lookups clear the file tags so values from an earlier file
                            // lookup are not shown.
                            Radio97385.this.trackInfoArtist = "";
                            Radio97385.this.trackInfoAlbum = "";
                            Radio97385.this.trackInfoYear = "";
                            Radio97385.this.trackInfoDescription = item.getDescription();
                            Radio97385.this.trackInfoScrollY = 0;
                            Radio97385.this.showingTrackInfo = true;
                            Radio97385.this.trackInfoTask = null;
                            Radio97385.this.showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    MetadataTask metadataTask = new MetadataTask(metadataListener);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.getUri()});
                } else {
                    this.trackInfoItem = item;

                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        public final void onTrackInfo(TrackInfo info) {
                            Radio97385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Radio97385.this.trackInfoItem = null;
                            Radio97385.this.trackInfoTitle = item.getTitle();
                            // A null info leaves artist, album and year empty, which hides those
                            // sections in the info dialog.
                            if (info != null) {
                                Radio97385.this.trackInfoArtist = info.getArtist();
                                Radio97385.this.trackInfoAlbum = info.getAlbum();
                                Radio97385.this.trackInfoYear = info.getYear();
                            } else {
                                Radio97385.this.trackInfoArtist = "";
                                Radio97385.this.trackInfoAlbum = "";
                                Radio97385.this.trackInfoYear = "";
                            }

                            Radio97385.this.trackInfoShoutcast = "";
                            Radio97385.this.trackInfoDescription = item.getDescription();
                            Radio97385.this.trackInfoScrollY = 0;
                            Radio97385.this.showingTrackInfo = true;
                            Radio97385.this.trackInfoTask = null;
                            Radio97385.this.showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String fileUri = item.getUri();
                            // Assets are opened under the playlist folder, or under the default
                            // folder when no playlist is loaded; for example, folder F and URI a
                            // give F/a, and an empty folder leaves the URI unchanged.
                            String baseUri = playlist != null ? playlist.getFolder() : "Radio97385/radio_playlist_464585_378700_97385";
                            if (baseUri != null && !"".equals(baseUri)) {
                                fileUri = baseUri + "/" + fileUri;
                            }

                            // openFd throws IOException for an asset that is missing or stored
                            // compressed; the catch block then shows the dialog with only the
                            // title and description.
                            AssetFileDescriptor afd = this.getAssets().openFd(fileUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // Cleared at once so the task and item do not look pending while the
                            // posted runnable waits.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                // Posted rather than run inline because this method runs inside
                                // showDialog for the progress dialog; removing that dialog here
                                // would happen before it is shown.
                                handler.post(new Runnable() {
                                    public final void run() {
                                        Radio97385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Radio97385.this.trackInfoItem = null;
                                        Radio97385.this.trackInfoTask = null;
                                        Radio97385.this.trackInfoTitle = item.getTitle();
                                        Radio97385.this.trackInfoArtist = "";
                                        Radio97385.this.trackInfoAlbum = "";
                                        Radio97385.this.trackInfoYear = "";
                                        Radio97385.this.trackInfoShoutcast = "";
                                        Radio97385.this.trackInfoDescription = item.getDescription();
                                        Radio97385.this.trackInfoScrollY = 0;
                                        Radio97385.this.showingTrackInfo = true;
                                        Radio97385.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                // The same deferral applies when no item was pending: the progress dialog is
                // removed after it shows, and a toast explains that no info is available.
                handler.post(new Runnable() {
                    public final void run() {
                        Radio97385.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio97385.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneSupported() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones, that the device is a phone; the first
     * failed check shows its own toast. When all pass, it hands the item, the folder and the type
     * to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, this.getString(com.selrinex.R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.selrinex.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        setRingtone.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, com.selrinex.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.selrinex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.selrinex.R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the three RingtoneManager types that setAsSound uses to labels for toasts; any other
     * value throws.
     */
    private String getSoundTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(com.selrinex.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(com.selrinex.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(com.selrinex.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * When the service is active, builds the share text from it: listening_to with the now-playing
     * text, unless that text is empty or equals no_track, followed by the item URI when it is
     * shareable. Otherwise it describes the playlist's current item. If the text is still empty,
     * it names the app. Example: now playing T with shareable URI U gives listening_to(T), a
     * space, then U.
     */
    private Intent createShareIntent() {
        String shareText = "";
        String trackTitle;
        if (this.audioService != null && this.audioService.isActive()) {
            trackTitle = this.audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(com.selrinex.R.string.no_track))) {
                shareText = this.getString(com.selrinex.R.string.listening_to, trackTitle);
            }

            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null && audioItem.hasShareableUri()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }

                shareText = shareText + audioItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = this.playlist.getCurrentItem();
            shareText = this.describeItem(audioItem);
        }

        if (shareText.length() == 0) {
            trackTitle = this.getString(com.selrinex.R.string.listening_to, ThemeHelper.getAppName(this, this.iconResId));
        } else {
            trackTitle = shareText;
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
        return shareIntent;
    }

    /**
     * Formats an item for sharing as the title followed by the non-empty artist, album and year in
     * parentheses, joined by ", ", then the shareable URI after a space. Example: title T, artist
     * A, no album and year Y give T (A, Y). With no title the URI alone is used, or an empty
     * string. The result is always passed through the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String shareText;
        if (audioItem != null) {
            shareText = audioItem.getTitle();
            String shareArtist;
            String shareAlbum;
            String shareYear;
            boolean hasArtist;
            if (shareText != null && shareText.length() > 0) {
                boolean hasAlbum;
                shareArtist = audioItem.getArtist();
                shareAlbum = audioItem.getAlbum();
                shareYear = audioItem.getYear();
                hasArtist = shareArtist != null && shareArtist.length() > 0;
                hasAlbum = shareAlbum != null && shareAlbum.length() > 0;
                boolean hasYear = shareYear != null && shareYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String shareFormat = shareText + " (";
                    if (hasArtist) {
                        shareFormat = shareFormat + shareArtist;
                        if (hasAlbum) {
                            shareFormat = shareFormat + ", " + shareAlbum;
                        }

                        if (hasYear) {
                            shareFormat = shareFormat + ", " + shareYear;
                        }
                    } else if (hasAlbum) {
                        shareFormat = shareFormat + shareAlbum;
                        if (hasYear) {
                            shareFormat = shareFormat + ", " + shareYear;
                        }
                    } else if (hasYear) {
                        shareFormat = shareFormat + shareYear;
                    }

                    shareText = shareFormat + ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + audioItem.getUri();
                }
            } else {
                shareArtist = audioItem.getUri();
                if (shareArtist != null && shareArtist.length() > 0) {
                    shareText = audioItem.getUri();
                } else {
                    shareText = "";
                }
            }
        } else {
            shareText = "";
        }

        return this.getString(com.selrinex.R.string.listening_to, shareText);
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop need the bound service and are
     * ignored without it; prev and next fall back to moving the playlist's own cursor; the two
     * indicator boxes toggle shuffle and cycle repeat, each with a status toast.
     */
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == com.selrinex.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when no playlist is
                    // loaded.
                    playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                }
            } else if (viewId == com.selrinex.R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == com.selrinex.R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == com.selrinex.R.id.prev) {
                // When the service holds this playlist, the service changes the track; otherwise
                // only the playlist's cursor moves, and the list is redrawn so the rows reflect
                // the new current index.
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selrinex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.selrinex.R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.selrinex.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (viewId == com.selrinex.R.id.indicator_shuffle_box) {
                    Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                    // Any mode other than SEQUENTIAL counts as on, so pressing the box then turns
                    // shuffle off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.selrinex.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.selrinex.R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == com.selrinex.R.id.indicator_repeat_box) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.selrinex.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.selrinex.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.selrinex.R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Puts the progress view on the refresh item. Before onCreateOptionsMenu has run, or when the
     * item was removed, there is nothing to update, so progressPending records the request
     * instead.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(com.selrinex.R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Also clears the pending request, so a menu built later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.progressPending = false;
    }

    /**
     * Refreshes the player area from the service, and only when the service holds this playlist.
     * The title is read from the service only when trackTitleView is null, that is on first
     * display or after playTrack or onStop cleared it, so text set by broadcasts is not
     * overwritten on every call.
     */
    private void updateNowPlaying() {
        if (this.audioService != null) {
            if (this.isPlayingPlaylist()) {
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    // A position of -1 means none is known, and it is shown as 0:00.
                    if (position != -1) {
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.setCurrentTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        if (this.currentTimeView != null) {
                            // Removing before posting keeps a single tick queued however often
                            // this runs; progressUpdater then reposts itself every 1000 ms while
                            // playback continues.
                            this.currentTimeView.removeCallbacks(this.progressUpdater);
                            this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                        }
                    }
                } else {
                    this.setCurrentTime("0:00");
                }

                this.updatePlayButtons(this.audioService.isPlaying());
            }

        }
    }

    /**
     * Sends a LOAD request with the playlist file name and the age limit. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent startLoading = new Intent("com.selrinex.Radio97385.PlaylistManager.action.LOAD", null, this, Radio97385_PlaylistManager.class);
        startLoading.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97385_playlist.json");
        startLoading.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(startLoading);
    }

    /**
     * The playlist is passed through the manager's static setPlaylist, not through the intent, so
     * it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent startSaving = new Intent("com.selrinex.Radio97385.PlaylistManager.action.SAVE", null, this, Radio97385_PlaylistManager.class);
        startSaving.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97385_playlist.json");
        Radio97385_PlaylistManager.setPlaylist(this.playlist);
        this.startService(startSaving);
    }

    /**
     * Carries the service's current track and state over to the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Requires a bound service and a non-null playlist; otherwise nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.resetSeed();
                // When the service already holds a playlist equal to the current one, index
                // mapping is skipped and only the playback state is copied. If the service's
                // playlist is not the same playlist as newPlaylist, the method returns without
                // handing anything over.
                if (!activePlaylist.isEqualTo(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int savedIndex = activePlaylist.getCurrentIndex();
                    // The service playlist's index is used only if its item is the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first as an item and then by URI, leaving -1 if neither matches or nothing
                    // is current. For example, index 4 holding the current item maps to index 4.
                    if (savedIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(savedIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            savedIndex = newPlaylist.indexOf(currentAudioItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }

                    // An index outside newPlaylist, including -1, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }

                // Copies the service's playback state whenever the service had a playlist.
                newPlaylist.setPlaybackState(this.audioService.getState());
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.syncPlaylist();
        }
    }

    /**
     * Of the two buttons, pause shows only while isPlaying is true and the service holds this
     * playlist, and play shows in every other case. Both are looked up again if missing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.selrinex.R.id.play);
        }

        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.selrinex.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Null and empty messages are ignored. One toast is created with empty text and then reused,
     * with setText replacing its message.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }

    }

    /**
     * Looks the time view up lazily because it lives in the inflated controls; without it, the
     * text is dropped.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.selrinex.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Records the title in statusText before touching the view, so the saved state holds it even
     * if the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.selrinex.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Runs once a second while the service is playing. It shows the position on the seek bar, when
     * one was found, and in the time text, then reposts itself on the seek bar or on the time
     * view. Once the service stops playing, it stops rescheduling, and updateNowPlaying or a
     * Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Radio97385.this.audioService != null) {
                int position;
                if (Radio97385.this.seekBar != null) {
                    position = Radio97385.this.audioService.getPosition();
                    if (position != -1) {
                        Radio97385.this.seekBar.setProgress(position);
                        Radio97385.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 means there is no position; the time text shows 0:00.
                        Radio97385.this.seekBar.setProgress(position);
                        Radio97385.this.setCurrentTime("0:00");
                    }

                    if (Radio97385.this.audioService.isPlaying()) {
                        Radio97385.this.seekBar.postDelayed(Radio97385.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio97385.this.audioService.getPosition();
                    if (position != -1) {
                        Radio97385.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio97385.this.setCurrentTime("0:00");
                    }

                    if (Radio97385.this.audioService.isPlaying()) {
                        Radio97385.this.currentTimeView.postDelayed(Radio97385.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * Connection for AudioCacheService; once bound, it keeps the service reference and requests
     * the Radio97385_cache.dat item from it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio97385.this.audioCacheService = (AudioCacheService) binder.getService();
            Radio97385.this.cacheBound = true;
            Radio97385.this.audioCacheService.requestItem("Radio97385_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            Radio97385.this.cacheBound = false;
            Radio97385.this.cacheHelper = null;
        }
    };
    /**
     * Completes a bind started in onStart or playTrack. After the now-playing refresh and the
     * blink check, it reconciles playlists: a non-empty service playlist that matches this one
     * replaces it, so the activity, adapter and service share one object, while a service with no
     * playlist or an empty one is given this one. Nothing is reconciled before the playlist has
     * loaded; PLAYLIST_LOADED does that later.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            Radio97385.this.audioService = (AudioService) binder.getService();
            Radio97385.this.audioBound = true;
            Radio97385.this.updateNowPlaying();
            // A service paused on this playlist starts the blinking time at once, without waiting
            // for a state broadcast.
            if (Radio97385.this.audioService != null && Radio97385.this.isPlayingPlaylist() && Radio97385.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio97385.this.blinkTimer != null) {
                    Radio97385.this.blinkTimer.start();
                }
            }

            if (Radio97385.this.playlist != null && Radio97385.this.audioService != null) {
                Playlist playlist = Radio97385.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio97385.this.playlist.matches(playlist)) {
                        Radio97385.this.playlist = playlist;
                        Radio97385.this.audioService.syncPlaylist();
                        Radio97385.this.audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) Radio97385.this.getListAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio97385.this.audioService.setPlaylist(Radio97385.this.playlist);
                    Radio97385.this.audioService.syncPlaylist();
                    Radio97385.this.audioService.setAutoPlay(false);
                }

                // A fresh launch starts track 0 once the service is bound, unless the service is
                // playing or paused on this playlist. Clearing the flag keeps refreshListView from
                // starting it a second time.
                if (Radio97385.this.needsInitialSync) {
                    boolean arePlaylistsSame = Radio97385.this.playlist.isSamePlaylist(Radio97385.this.audioService.getPlaylist());
                    if (Radio97385.this.audioService.isStopped() || Radio97385.this.audioService.isPaused() && !arePlaylistsSame) {
                        Radio97385.this.playTrack(0);
                    }
                    Radio97385.this.needsInitialSync = false;
                }
            }

        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio97385.this.audioBound = false;
        }
    };

    /**
     * Handles the manager's answers. LOADED and EXPANDED both install the manager's playlist,
     * carry the service's position over to it and redraw the list; LOADED also saves it back, and
     * EXPANDED hides the spinner. NOT_LOADED falls back to expanding from resources, and ERROR
     * hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated only when it is
                // bound and holds either no playlist or the one being replaced.
                if (Radio97385.this.audioService == null || Radio97385.this.audioService.getPlaylist() != null && !Radio97385.this.audioService.getPlaylist().isSamePlaylist(Radio97385.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Radio97385.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Radio97385.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio97385_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio97385.this.playlist = loadedPlaylist;
                    // A loaded playlist starts with the saved repeat mode and with the shuffle mode
                    // from getPlaylistMode, whatever was stored with it.
                    Radio97385.this.playlist.setRepeatMode(repeatMode);
                    Radio97385.this.playlist.setShuffleMode(playlistMode);
                    Radio97385.this.syncServicePlaylist(Radio97385.this.playlist);
                    Radio97385.this.refreshListView(Radio97385.this.getListView());
                    // Saving right away writes the playlist back with the modes just applied.
                    Radio97385.this.savePlaylist();
                    if (updateService) {
                        Radio97385.this.audioService.setPlaylist(Radio97385.this.playlist);
                        Radio97385.this.audioService.syncPlaylist();
                    }

                    Radio97385.this.updateNowPlaying();
                    if (Radio97385.this.audioService != null && Radio97385.this.isPlayingPlaylist() && Radio97385.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio97385.this.blinkTimer != null) {
                            Radio97385.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio97385.this.expandPlaylist();
            } else if ("com.selrinex.Radio97385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                // Uses the same rule as a loaded playlist, decided before the replacement.
                if (Radio97385.this.audioService == null || Radio97385.this.audioService.getPlaylist() != null && !Radio97385.this.audioService.getPlaylist().isSamePlaylist(Radio97385.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Radio97385.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Radio97385.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio97385_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Radio97385.this.playlist = expandedPlaylist;
                    Radio97385.this.playlist.setRepeatMode(repeatMode);
                    Radio97385.this.playlist.setShuffleMode(playlistMode);
                    Radio97385.this.syncServicePlaylist(Radio97385.this.playlist);
                    Radio97385.this.refreshListView(Radio97385.this.getListView());
                    if (updateService) {
                        Radio97385.this.audioService.setPlaylist(Radio97385.this.playlist);
                        Radio97385.this.audioService.syncPlaylist();
                    }
                }

                // Hides the spinner even when the manager returned no playlist.
                Radio97385.this.hideRefreshProgress();
            } else if ("com.selrinex.Radio97385.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio97385.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selrinex.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio97385 activity;

        // Cache broadcasts are not acted upon here.
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes reset or
     * resume the player area, position changes move the seek bar and time, now-playing changes set
     * the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            if (Radio97385.this.isPlayingPlaylist()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(actionString)) {
                    String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
                    int playerType = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped:
                            if (Radio97385.this.seekBar == null) {
                                Radio97385.this.seekBar = (SeekBar) Radio97385.this.findViewById(com.selrinex.R.id.seekbar);
                            }

                            if (Radio97385.this.seekBar != null) {
                                Radio97385.this.seekBar.setProgress(0);
                            }

                            Radio97385.this.setCurrentTime("0:00");
                            Radio97385.this.updatePlayButtons(false);
                            if (Radio97385.this.blinkTimer != null && Radio97385.this.currentTimeView != null) {
                                Radio97385.this.blinkTimer.stop();
                                Radio97385.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On a stop the title is blanked, unless it is already the no_track
                            // text, which is kept.
                            if (Radio97385.this.statusText != null && !Radio97385.this.statusText.equals(Radio97385.this.getString(com.selrinex.R.string.no_track))) {
                                Radio97385.this.setTrackTitle("");
                            }
                            break;
                        case Paused:
                            // Shows the play button and starts blinking the frozen time.
                            Radio97385.this.updatePlayButtons(false);
                            if (Radio97385.this.blinkTimer != null) {
                                Radio97385.this.blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // updateNowPlaying restarts the one-second progress ticks.
                            Radio97385.this.updateNowPlaying();
                            Radio97385.this.updatePlayButtons(true);
                            if (Radio97385.this.blinkTimer != null && Radio97385.this.currentTimeView != null) {
                                Radio97385.this.blinkTimer.stop();
                                Radio97385.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (Radio97385.this.audioService != null) {
                                Radio97385.this.setTrackTitle(Radio97385.this.audioService.getNowPlayingText());
                            }

                            // The pause button shows while the track is still preparing, and the
                            // time restarts from 0:00.
                            Radio97385.this.updatePlayButtons(true);
                            if (Radio97385.this.blinkTimer != null && Radio97385.this.currentTimeView != null) {
                                Radio97385.this.blinkTimer.stop();
                                Radio97385.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio97385.this.seekBar != null) {
                                Radio97385.this.seekBar.setProgress(0);
                            }

                            Radio97385.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so they reflect the new state.
                    BaseAdapter baseAdapter = (BaseAdapter) Radio97385.this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(actionString)) {
                    // position was changed
                    if (Radio97385.this.seekBar == null) {
                        Radio97385.this.seekBar = (SeekBar) Radio97385.this.findViewById(com.selrinex.R.id.seekbar);
                    }
                    if (Radio97385.this.seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        Radio97385.this.seekBar.setProgress(position);
                        Radio97385.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                        Radio97385.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
                    String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the current title is something other than no_track;
                    // for example, when stopped with title X, a new text shows as an empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio97385.this.getString(com.selrinex.R.string.no_track);
                    } else if (Radio97385.this.audioService != null) {
                        AudioService.PlaybackState playbackState = Radio97385.this.audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && Radio97385.this.statusText != null && !Radio97385.this.statusText.equals(Radio97385.this.getString(com.selrinex.R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }

                    Radio97385.this.setTrackTitle(nowPlaying);
                } else if ("com.selrinex.broadcast.ERROR".equals(actionString)) {
                    // A missing message leaves the title unchanged.
                    String errorMsg = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        Radio97385.this.setTrackTitle(errorMsg);
                    }
                }
            }

        }
    }

    /**
     * Reconciles cache entries with the playlist on a worker thread. activity must be assigned
     * before execute, because every field is read through it. The task reports whether any entry
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97385 activity;

        protected final Object doInBackground(Object[] args) {
            boolean refreshList = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // cacheNext holds isCacheEnabled and removeQueue holds isAutoDownload.
                boolean cacheNext = CacheSettings.isCacheEnabled();
                boolean removeQueue = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    boolean arePlaylistsSame = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and arePlaylistsSame is false, so every PLAYING or STREAMING entry below is
                    // set to STOPPED and no entry is marked as current.
                    AudioItem currentItem = arePlaylistsSame ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    // isCancelled is checked before each item, so cancelling from onStop ends the
                    // walk early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            boolean isCurrentPlayback = audioItem.isSameAs(currentItem);
                            boolean cacheKept;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cachedItem = this.activity.audioCacheService.getItem(uri);
                                cacheKept = cacheNext;
                                // A complete entry stays saved only while caching is enabled and
                                // its file still exists; otherwise it is marked unsaved and the
                                // list needs redrawing. Example: caching on but the file deleted
                                // leads to setSaved(uri, false).
                                if (cachedItem.isComplete()) {
                                    if (cacheNext && this.activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(this.activity.audioCacheService.getFilePath(uri));
                                        boolean cacheFileExists = cacheFile.exists();
                                        if (cacheFileExists) {
                                            cacheKept = true;
                                        } else {
                                            cacheKept = false;
                                        }
                                    } else {
                                        cacheKept = false;
                                    }

                                    if (!cacheKept) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        refreshList = true;
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cachedItem.getState();
                                // With auto-download on, a queued cacheable non-live entry is
                                // started as a download without autoplay. Otherwise, an entry left
                                // PLAYING or STREAMING that is no longer the current playback is
                                // set to STOPPED.
                                if (removeQueue && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(audioItem.getUri(), false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!arePlaylistsSame || !isCurrentPlayback)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // The current item's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (arePlaylistsSame && isCurrentPlayback) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved-file check runs.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.getUri();
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem entry = this.activity.audioCacheService.getItem(uri);
                                if (entry.isComplete()) {
                                    boolean cacheKept;
                                    if (cacheNext && this.activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(this.activity.audioCacheService.getFilePath(uri));
                                        boolean cacheFileExists = cacheFile.exists();
                                        if (cacheFileExists) {
                                            cacheKept = true;
                                        } else {
                                            cacheKept = false;
                                        }
                                    } else {
                                        cacheKept = false;
                                    }

                                    if (!cacheKept) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return new Boolean(refreshList);
        }

        /**
         * Redraws the list only when the task was not cancelled and found a change.
         */
        protected final void onPostExecute(Object arg) {
            Boolean refreshList = (Boolean) arg;
            if (!this.isCancelled() && refreshList) {
                BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }
    }
}
