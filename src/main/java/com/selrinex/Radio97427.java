/*
 * Shows a playlist of radio tracks built from array resources in a list, and drives playback
 * through a bound AudioService: clicks, context items and control buttons become service intents,
 * and the service's broadcasts update the title, elapsed time, seek bar and play/pause buttons.
 * When the playlist is marked expandable, Radio97427_PlaylistManager loads, expands and saves it
 * in the background; the activity sends it requests and picks the result up from a static holder
 * when its broadcast arrives. The playlist field is shared with the list adapter and often with
 * the service, which may end up holding the very same object. onStart binds the service and
 * registers three receivers, and onStop undoes both, so broadcasts are handled only between those
 * calls. On a first creation track 0 is started once, by whichever of onServiceConnected or
 * refreshPlaylistView runs when both the playlist and the service exist.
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

public class Radio97427 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Joined after PLAYLIST_DIR and a slash to form the playlist folder given to both builders,
     * and used as the asset folder when info is fetched before any playlist exists.
     */
    private static final String PLAYLIST_NAME = "radio_playlist_464585_378700_97427";
    private static final String PLAYLIST_DIR = "Radio97427";
    /**
     * Evaluates to "Radio97427_cache.dat"; this name is requested from the cache service as soon
     * as that service connects.
     */
    private static final String PLAYLIST_MANAGER_CACHE_FILE = PLAYLIST_DIR + "_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, sent as the MAX_AGE_MILLISECS extra of a load
     * request; onCreate sends 0 instead when a track info dialog is showing or being fetched.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    // dialog ids
    private static final int DIALOG_ABOUT = 0;
    /**
     * Shown once a fetch has finished, filled from the trackInfo* fields in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown first; its onPrepareDialog starts the background fetch for pendingTrack, and the
     * fetch's listener swaps it for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    // context menu groups
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    /**
     * A context menu item's group id picks its branch in onContextItemSelected, and its item id
     * carries the list row, to which playlistOffset is added there.
     */
    private static final int PLAYER_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_CACHE = 12;
    private static final int DOWNLOAD_CANCEL = 13;
    private static final int TRACK_PLAY = 14;
    private static final int TRACK_RESUME = 15;
    private static final int TRACK_PAUSE = 16;
    private static final int TRACK_STOP = 17;
    private static final int RESET_POSITION = 18;
    private static final int MEDIA_DELETE = 19;

	private static boolean autoPlayEnabled = true;

	/**
	 * Static, so one resolver serves every instance; onCreate asks it for the "list" style when
	 * setting up the action bar.
	 */
	private static ThemeHelper.ThemeResolver styler = new ThemeHelper.ThemeResolver();
	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeHelper, and it is reused for the
	 * action bar theme on each start and for the app name in share text.
	 */
	int themeId = -1;

	/**
	 * Replaced on every onStart with the play mode stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Made lazily on first use and then reused, so a new message replaces the text of the one
	 * already shown instead of queueing a second toast.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared in onStop or onServiceDisconnected; onStart binds only
	 * while this and audioServiceBinding are both false.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set just before bindService so that a second onStart before the connection arrives does not
	 * bind again.
	 */
	private boolean audioServiceBinding = false;

	/**
	 * These flags gate both adding each item in onCreateContextMenu and acting on it in
	 * onContextItemSelected; as set, only the share item is offered.
	 */
	private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * False, so onCreateOptionsMenu removes the share item instead of attaching a
     * ShareActionProvider to it.
     */
    private boolean shareProviderEnabled = false;

	/**
	 * View references are looked up lazily by id when first needed; onStop clears titleView and
	 * seekBar so they are looked up again after the next start.
	 */
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /**
     * The blinker applies the current value to timeView and then flips it, so successive ticks
     * alternate hidden and shown.
     */
    private boolean blinkVisible = false;

	/** Handler used to perform ui tasks */
    private final Handler handler = new Handler();

    /** Display rotation at creation time. */
    private int displayRotation = -1;

    /**
     * Added to each list row to get a playlist index; as an int field it starts at 0, so row 3
     * then maps to playlist index 3.
     */
    private int playlistOffset;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// Inflates the list layout, wires the controls, restores saved state, and then either
		// builds the playlist at once from resources or asks the playlist manager to load or
		// expand it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

        // inflate the controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in radio_controls rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // A failed inflation hides the stub so the list gets the space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // ColorParser may throw IllegalArgumentException; catching it leaves the title
                    // with the color from the layout.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }

                }
            }

        }

        // The three buttons are looked up only if not already held, and all send their clicks to
        // onClick, which tells them apart by view id.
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

        // Resolved only once per instance, so a recreated activity asks ThemeHelper again but a
        // repeated onCreate call would not.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, for example under a theme without an action bar, so
        // setup is skipped then.
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, styler.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // Long-pressing a row now calls onCreateContextMenu, which reads the row from
        // AdapterContextMenuInfo.
        registerForContextMenu(lv);

        // Becomes true when a track info fetch was still pending at save time, which makes the
        // load below use an age limit of 0.
        boolean haveTrackInfo = false;

        // Reads back the keys written by onSaveInstanceState; the list scroll state is read
        // separately in onRestoreInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so that, when the wait dialog is prepared again, it still has a track to
            // fetch info for.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text survives recreation here, since the title view itself starts empty
            // after a new inflation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a first creation, never after a configuration change; it is cleared as soon
        // as track 0 has been considered.
        freshStart = savedInstanceState == null;

        // If the manager is already busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
        // supply the playlist, so no new request is sent.
        if (!Radio97427_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio97427_track_types, R.array.Radio97427_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked case: showingTrackInfo false and nothing pending gives 86,400,000; either
                // one true gives 0.
                long maxAge = showingTrackInfo || haveTrackInfo ? 0 : MAX_PLAYLIST_AGE_MILLIS; // 1 day
                // Only sends the request; playlist stays null until PlaylistManagerReceiver,
                // registered in onStart, gets PLAYLIST_LOADED, or gets PLAYLIST_NOT_LOADED and
                // starts an expansion.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right away from the four array resources,
                // with no manager involved.
                playlist = new Playlist.PlaylistBuilder(this)
                            .setFolder(PLAYLIST_DIR + "/" + PLAYLIST_NAME)
                            .setResources(this,
                                    R.array.Radio97427_track_files,
                                    R.array.Radio97427_track_titles,
                                    R.array.Radio97427_track_descriptions,
                                    R.array.Radio97427_track_types)
                                    .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                                    .setShuffleMode(getShuffleMode())
                                    .setRepeatMode(Playlist.RepeatMode.OFF)
                                    .setOwner(this.getClass().getName())
                                    .build();
                // audioService is always null here on a new instance, since binding starts in
                // onStart, so the track 0 start in refreshPlaylistView waits for
                // onServiceConnected.
                refreshPlaylistView(lv);
            }
        } else {
            if (savedInstanceState == null) { // first launch of activity
                // Only on a first launch are the flags recomputed; after recreation the restored
                // values are kept while the manager is still working.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97427_track_types, R.array.Radio97427_track_files);
            }

            if (Radio97427_PlaylistManager.isExpanding(this)) {
                // The refresh menu item does not exist yet, so this usually just sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Controls music volume

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        // getDefaultDisplay may return null, in which case displayRotation stays at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	

    @Override
	protected void onStart() {
		// Binds the audio service and registers the service, ringtone and playlist manager
		// receivers; onStop releases each of them, so every start is matched by one stop.
		super.onStart(); 
		LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(Radio97427.this);

		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			// The same player type value that onClick sends with a play request.
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so the next start registers it again.
        if (audioServiceReceiver == null) {
            // The filter carries five service actions; AudioServiceReceiver handles four and
            // passes over TRACK_CHANGED.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrinex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The manager's five broadcasts all go to one PlaylistManagerReceiver, whose branches pick
        // by action.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrinex.Radio97427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this uses the object from the
        // previous binding until onServiceConnected replaces it; on a first start it does nothing.
        updatePlaybackUi();
	}


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded: EXPANDED status leads to a new expansion, SAVED
        // to a load with a one-day limit, and any other status to nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio97427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = MAX_PLAYLIST_AGE_MILLIS; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list scroll state from onRestoreInstanceState is applied once and then cleared, so a
        // later resume does not jump back to it.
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
        // The list position and current track are written on each pause, and the retain flag set
        // by onRetainNonConfigurationInstance is cleared.
        LifecycleHelper.onPause(this);
		super.onPause();
        savePlaybackState();
        retainingInstance = false;
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void onStop() {
		// Saves an expandable playlist, cancels the cache sync task, unbinds the service,
		// unregisters the three receivers, and stops both timed updates; onStart sets up again
		// what is released here.
		super.onStop();

        if (playlistExpandable) {
            // save playlist on stop
            if (!Radio97427_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset together, so the next onStart binds again.
        if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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
        // Dropped so they are looked up again after the next start. setTrackTitle re-finds the
        // title, and the seek bar is re-found on a Stopped or position broadcast.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();

        // onServiceConnected starts the blinker again after the next start if still paused, and
        // updatePlaybackUi the progress updates if playing.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeView != null) {
            // The blinker may have left the time hidden, so it is made visible before the pending
            // progress update is removed.
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }

        LifecycleHelper.onStop(this);
	}


	@Override
	protected void onDestroy() {
        // Cancels any running track info task and drops the service reference and album art
        // drawables after the lifecycle helper has run.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

		audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
	}


    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }


    @Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

        // Also kept in the field so onResume can apply it when the same instance continues after
        // saving.
        listState = getListView().onSaveInstanceState();
        outstate.putParcelable("listState", listState);

        // Written only when a fetch is pending, so onCreate reads null and leaves haveTrackInfo
        // false otherwise.
        if (pendingTrack != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the dialog's scroll view only while the info dialog
        // shows; otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);

        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outstate.putString("StatusText", statusText);
	}


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Runs after onStart and before onResume, so the list state read here is applied by
        // onResume.
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx_, Intent intent_) {
			String action = intent_.getAction();
			Intent intent = intent_;

            if (!isPlaylistPlaying()) {
                return;
            }

			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException if the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state) {
					// Preparing resets the seek bar and time to zero, shows the pause button, and
					// stops any blinking before the new track plays.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
						break;

					case Playing:
                        // updatePlaybackUi reposts the one-second progress updater now that the
                        // service is playing.
                        updatePlaybackUi();
						updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
						break;

					case Paused:
						// A pause shows the play button and starts blinking the time view until
						// playback resumes or stops.
						updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
						break;

					case Stopped:
                        // The seek bar is looked up again because onStop may have cleared the
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
						updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text, so that text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;

					default:
						break;
				}
                // Notified after every state change so rows that show the playing state are
                // redrawn.
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The SEEK_POSITION extra drives both the seek bar progress and the text from
                    // TimeFormatter, and defaults to 0 when absent.
                    int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int seconds = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seconds));
                }
			} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String metadata = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string; a real text is replaced by an
                // empty one when the service is stopped and the title shows something other than
                // no_track.
                if ((metadata == null) || (metadata.length() == 0)) {
                    metadata = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (AudioService.PlaybackState.Stopped == state) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            metadata = "";
                        }
                    }
                }
                setTrackTitle(metadata);
			} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				// A message with no text leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

	/**
	 * Each tick flips timeView: with blinkVisible false the first run hides the time and sets the
	 * flag true, so the second run shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeView != null) {
                        if (blinkVisible) {
                            timeView.setVisibility(View.VISIBLE);
                        } else {
                            timeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );


	/**
	 * Reads the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so a pause or stop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows as "0:00"; the ProgressBar clamps the -1 progress to
                    // 0.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder to reach the service object; the binding counts
			// as complete only from here.
			audioService = (AudioService) ((ServiceBinder) binder).getService();
			audioServiceBound = true;
            updatePlaybackUi();

            // If the service is paused start timer to blink time view
            if ((audioService != null) && isPlaylistPlaying()) {
                if (AudioService.PlaybackState.Paused == audioService.getState()) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service has no or an empty playlist, it is given this one; if its playlist
            // matches, the activity and adapter take the service's instance so both edit one
            // object. Any other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    // The service is told not to start playing by itself after the playlist is
                    // handed over.
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false); // do not autoplay file
                        // update the listadapter (that uses playlist)
                        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // First creation only: track 0 starts once the service is available, unless the
                // service is already playing or paused on this playlist.
                if (freshStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped || (paused &&
                    // !samePlaylist): a service paused on this playlist keeps its track, while one
                    // paused on another playlist or stopped starts track 0.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService and audioServiceBinding keep their
			// values until onDestroy or onStop.
			audioServiceBound = false;
		}
	};

    private void updatePlaybackUi() {
        // Does nothing until the service is connected and playing this playlist; an inactive
        // service only gets "0:00" and the button state.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // set track title
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    setTimeText(TimeFormatter.format(seconds));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing before posting keeps at most one pending updater, so repeated
                        // calls never lead to two updates each second.
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else { // not ready
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

    private void loadPlaylist(long maxAge) {
        // Sends a LOAD request naming the JSON file and age limit; the result arrives as a
        // PlaylistManagerReceiver broadcast.
        Intent intent = new Intent("com.selrinex.Radio97427.PlaylistManager.action.LOAD", null, this,
                Radio97427_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97427_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio97427.PlaylistManager.action.SAVE", null, this,
                Radio97427_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97427_playlist.json");
        // The manager gets the playlist through this static setter rather than the intent, so it
        // is set before the request is sent.
        Radio97427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing this activity's playlist: a service playing
        // another playlist leaves the play button visible.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void showToast(String text) {
        // Null or empty text shows nothing, so callers may pass null to skip the message.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio97427.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Set in onCreate and cleared once track 0 has been considered, either in onServiceConnected
     * or refreshPlaylistView.
     */
    private boolean freshStart;
    /**
     * Held only when needRefreshAction keeps the refresh item in the menu; the refresh spinner is
     * shown through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner and clears it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and it decides
     * whether onPrepareDialog fills the view.
     */
    boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * These fields are filled by the fetch listeners, read by onPrepareDialog, and carried through
	 * recreation in the saved state.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Read from the dialog's scroll view on save and applied after layout when the dialog is
     * prepared again; each new fetch resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; each listener clears it once it has finished, as does
     * a cancel.
     */
    AudioItem pendingTrack;

    /**
     * Cancelled when the wait dialog is cancelled or the activity is destroyed, and nulled by each
     * listener when the fetch completes.
     */
    TrackInfoTask trackInfoTask;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx_, Intent intent_) {
            String action = intent_.getAction();

            if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // receive playlist manager status updates
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the manager's results: a loaded or expanded playlist replaces the current one
         * and is handed to the service, a missing saved copy starts an expansion, and errors stop
         * the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; a service with no playlist counts as the same, while no
                // service at all gives false.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat comes from the stored preference, but shuffle is read from the old
                // playlist before it is replaced, so the current shuffle choice carries over.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                // The manager passes the result through a static holder; a null there leaves the
                // current playlist and skips the rest.
                Playlist pl = Radio97427_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.setRepeatMode(playlistRepeatMode);
                    playlist.setShuffleMode(playlistShuffleMode);
                    syncServicePlaylist(playlist);
                    refreshPlaylistView(getListView());

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                    updatePlaybackUi();
                    // If the service is paused start timer to blink time view
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (AudioService.PlaybackState.Paused == audioService.getState()) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved copy, the playlist is rebuilt from the array resources.
                expandPlaylist();
            } else if ("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except no save is requested here, since the expand request
                // already asked for one, and the spinner is hidden even when no playlist arrived.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();

                Playlist pl = Radio97427_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.setRepeatMode(playlistRepeatMode);
                    playlist.setShuffleMode(playlistShuffleMode);
                    syncServicePlaylist(playlist);
                    refreshPlaylistView(getListView());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.syncPlaylist();
                    }
                }
                hideRefreshProgress();
            } else if ("com.selrinex.Radio97427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selrinex.Radio97427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // The STATUS extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                    // hides the spinner, and other errors leave it as is.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorType);
                    switch (errorStatus) {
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

    // hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist pl) {
        // Nothing happens without both a service and a playlist; a service with no playlist simply
        // receives this one, and one playing a different playlist keeps it untouched.
        if (audioService != null && pl != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.resetSeed();
                // This compares against the playlist field, not the argument; when they are equal,
                // no index search takes place and only the playback state is copied.
                if (!p.isEqualTo(playlist)) {
                    if (!p.isSamePlaylist(pl)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // The service's current index is trusted only if it points at the item the
                    // service is playing; otherwise that item is looked up in the new playlist, by
                    // item and then by URI.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = pl.indexOf(currentTrack);
                            if (index == -1) { // check by URI
                                index = pl.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show what
                // is really playing.
                pl.setPlaybackState(audioService.getState());
            }
            // Reached when the service had no playlist or plays the same one; the hand-off is
            // followed by syncPlaylist each time.
            audioService.setPlaylist(pl);
            audioService.syncPlaylist();
        }
    }

    // handles cache download status updates
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio97427 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The list adapter, the service and the manager may all hold this object, so changing it in
     * one place changes what the others see.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Scroll state from the last save; onResume applies it once and then clears it.
     */
    private Parcelable listState;
	
    private void expandPlaylist() {
        // Builds an empty playlist with only folder and modes, gives it to the manager through the
        // static holder, and asks the manager to fill it from the four array resources and save it
        // after expanding.
        Intent intent = new Intent("com.selrinex.Radio97427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio97427_PlaylistManager.class);
        Playlist pl = new Playlist.PlaylistBuilder(Radio97427.this)
                    .setFolder(PLAYLIST_DIR + "/" + PLAYLIST_NAME)
                    .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(this.getClass().getName())
                    .build();
        // If building fails, the user is told and the list is redrawn with whatever playlist is
        // already held.
        if (pl != null) {
            Radio97427_PlaylistManager.setCurrentPlaylist(pl);

            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97427_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97427_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97427_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97427_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97427_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            // Shows the spinner now or, if the menu does not exist yet, once onCreateOptionsMenu
            // runs.
            showRefreshProgress();
        } else {
            Toast.makeText(Radio97427.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshPlaylistView(getListView());
        }
    }

	private void refreshPlaylistView(ListView lv) {
        // Creates the adapter the first time and later swaps the playlist into it, restores the
        // list position written by savePlaybackState, and may start track 0.
        if (lv != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97427));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            // Restore preferences
            if (settings != null) {
                // With nothing stored, both default to 0 and the list opens at its first row.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // From onCreate this is never true, since the service is not bound yet; it fires when
            // a manager broadcast delivers the playlist after the service has connected.
            if (freshStart && playlist != null && audioService != null) { // must be post bind
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                freshStart = false;
            }
        }
	}


	private void playTrack(int index) {
		// The current index is set even when no service is bound, so the list still marks the
		// chosen row.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter at the same index, so the adapter's positions must
		// match playlist indexes.
		final AudioItem selection = (AudioItem) getListAdapter().getItem(index);
		if (selection != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false); // do not autoplay file
                // The play request names the track by index; the service reads it from the
                // TRACK_INDEX extra.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Clearing titleView makes updatePlaybackUi fetch the new track's now playing
                // text.
                titleView = null; // forces the track title to be refreshed
				// If the service is not bound, binding with the same intent lets
				// onServiceConnected refresh the controls; otherwise they are refreshed at once.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
                    updatePlaybackUi();
                }
			}
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row 2 with an offset of 0 plays playlist index 2; a negative result is ignored.
		int index = playlistOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
		super.onListItemClick(l, v, position, id);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Sets the mode on the service and the playlist and stores its name under REPEAT_MODE,
		// which getRepeatMode reads back; commit writes at once.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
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


	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's playlist and the service's playlist may be one object, in which case it
		// is set twice; the name is stored under PLAYLIST_MODE.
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

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL; on a
		// new instance in onCreate both are null, so SEQUENTIAL is used.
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

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
		// name.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // held.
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


    private boolean isPlaylistPlaying() {
        // False when either the service or the playlist is missing; otherwise true only if the
        // service's playlist is the same one as this activity's.
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle items leave this false, so after changing the mode they are also passed to
		// ThemeHelper and the superclass.
		boolean action = false;

		switch (item.getItemId()) {
			case R.id.stop:
				// If already playing, stop audio
				if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
				}
				action = true;
				break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can return to it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                action = true;
                break;

            case R.id.share: {
                Intent intent = createShareIntent();
                startActivity(intent);
                action = true;
            } break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat items are not consumed and fall through to
				// ThemeHelper and the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					action = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					action = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					action = true;
				}
				break;

			case R.id.goto_current_track: {
                // Always answers with the no-current-track toast, whatever is playing.
                Toast.makeText(Radio97427.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                action = true;
            } break;
		}
		
		if (!action) { // not consumed
			action = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		return action;
    }


		
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    int position = info.position + playlistOffset;

	    if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem item = playlist.getItem(position);
			if (item != null) {
		        menu.setHeaderTitle(item.getTitle());
		        menu.add(
			    		PLAYER_INFO, 
			    		info.position, 
		    		    0, 
		    		    R.string.audio_context_menu_track_info);
			} else {
		        // A null item gives a generic header and no info item, but the enabled action
		        // items are still added.
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs both its flag and a phone; notification and alarm need only
			// their flags.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(
			    		SET_RINGTONE, 
			    		info.position, 
			    		0, 
			    		R.string.audio_context_menu_ringtone);
			}
	        if (notificationMenuEnabled) {
		        menu.add(
			    		SET_NOTIFICATION, 
			    		info.position, 
			    		0, 
			    		R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmMenuEnabled) {
				menu.add(
			    		SET_ALARM, 
			    		info.position, 
			    		0, 
			    		R.string.audio_context_menu_alarm_sound);
	        }
			if (shareMenuEnabled) { // for Share via Bluetooth, etc.)
				menu.add(
			    		SHARE_TRACK, 
			    		info.position, 
			    		0, 
			    		R.string.audio_context_menu_share);
			}
        }
    }


	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean action;
        // The item id is the list row; -1 marks an item not added by this activity, which goes to
        // the superclass.
        int position = item.getItemId();

        if (position != -1) {
            position += playlistOffset;
            switch (item.getGroupId()) {
                case SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case SET_ALARM:
                    if (alarmMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case SHARE_TRACK:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String nowPlayingText = buildNowPlayingText(track);
                                // If the built text is empty, the share falls back to a listening
                                // text naming the app.
                                String playingText = (nowPlayingText.length() == 0)
                                        ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId))
                                        : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case PLAYER_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.getType().isLiveStream();
                            // The wait dialog's onPrepareDialog starts the fetch for this track.
                            pendingTrack = track;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                } break;
                case DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded; a bound
                        // cache service is called directly, otherwise a DOWNLOAD intent with an
                        // AUTOPLAY extra starts it.
                        if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                } break;
                case DOWNLOAD_CACHE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                } break;
                case DOWNLOAD_CANCEL: {
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                } break;
                case TRACK_PLAY:
                    playTrack(position);
                    break;
                case TRACK_RESUME:
                    // Resume and play both go through playTrack, which sends a play request for
                    // the row.
                    playTrack(position);
                    break;
                case TRACK_PAUSE: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false); // do not auto play track
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } break;
                case TRACK_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false); // do not auto play track
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } break;
                case RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean refreshed;
                        // For the current track the service resets its position. The row's
                        // cache progress is reset to 0 whenever the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false); // do not autoplay file
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(position), 0);
                            }
                            refreshed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setBytes(playlist.getUri(position), 0);
                            refreshed = true;
                        } else {
                            refreshed = false;
                        }
                        if (refreshed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                case MEDIA_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.getUri());
                            } else {
                                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrinex.extra.FROM_URI", track.getUri());
                                startService(intent);
                            }
                        }
                    }
                } break;
                default:
                    // Unknown groups go to the superclass without being marked handled.
                    return super.onContextItemSelected(item);
            }
            action = true;
        } else {
			action = super.onContextItemSelected(item);
		}
		return action;
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ABOUT: {
				dialog = DialogFactory.create(this);
			} break;

			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				dialog =  new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(
								android.R.string.ok, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
						                // Both OK and cancel clear the flag, so a later save does
						                // not restore the dialog.
						                showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
				                showingTrackInfo = false;
							}
						})
						.create();
			} break;

			case DIALOG_WAIT_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The cancel acts only while a fetch is running; removeDialog makes the
						// next showDialog create a new wait dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_WAIT_TRACK_INFO);
						}
					}
				});
			} break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case DIALOG_TRACK_INFO: {
				// Each of the artist, album, year, trackInfoShoutcast and description sections
				// shows its heading, rule and text only when the text is non-empty, and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							// An empty or null title shows the track_has_no_title text instead.
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lView != null) {
							lView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lView != null) {
							lView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lView != null) {
							lView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lView != null) {
							lView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lView != null) {
							lView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lView != null) {
							lView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lView != null) {
                            lView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast); 
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lView != null) {
                            lView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }


                    headingView = trackInfoView.findViewById(R.id.description_heading);
					lView  = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lView != null) {
							lView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out, when
                            // the view can scroll to the saved offset; it is restored only when a
                            // description is shown.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lView != null) {
							lView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			} break;

			case DIALOG_WAIT_TRACK_INFO: {
				final AudioItem item = pendingTrack;
				if (item != null) {
					// Live streams get their stream metadata through MetadataTask; other items use
					// asset or remote file tags.
					if (item.getType().isLiveStream()) { // live stream
                        pendingTrack = item;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadata(ShoutcastInfo metadata) {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                                pendingTrack = null;
                                // The empty marker is compared by identity, so only that instance
                                // or null counts as no metadata.
                                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                                    // no ICY metadata available
                                    trackInfoTitle = item.getTitle();
                                    trackInfoShoutcast = "";
                                } else {
                                    // A song title is added after the item title with a blank line
                                    // between, using the platform line separator.
                                    String newline = System.getProperty("line.separator");
                                    if (metadata.getSongTitle().length() > 0) {
                                        trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
                                    } else {
                                        trackInfoTitle = item.getTitle();
                                    }
                                    // A non-zero status selects the online text, and listener
                                    // counts and bitrate follow, one per line.
                                    trackInfoShoutcast = (metadata.getStatus() != 0 ?
                                            getString(
                                                    R.string.metadata_status_online) :
                                            getString(
                                                    R.string.metadata_status_offline))
                                            + newline +
                                            getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                                            + newline +
                                            getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                                            + newline +
                                            getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                                            + newline +
                                            getString(R.string.metadata_bitrate, metadata.getBitrate());
                                }
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.getDescription();
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null; // finished
                                showDialog(DIALOG_TRACK_INFO);

                            }
                        };

                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    } else { // file or on demand stream
                        pendingTrack = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                                pendingTrack = null;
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
                                trackInfoTask = null; // all done
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.getUri();
                                // With folder "Radio97427/radio_playlist_464585_378700_97427" and
                                // URI "track.mp3" the asset opened is
                                // "Radio97427/radio_playlist_464585_378700_97427/track.mp3"; an
                                // empty folder leaves the URI alone.
                                String path = playlist != null ? playlist.getFolder() : PLAYLIST_DIR + "/" + PLAYLIST_NAME;
                                if ((path != null) && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // On failure the info dialog is still shown, posted to run
                                    // after this preparation, with only the title and description
                                    // filled.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            pendingTrack = null;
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
                            // Items that are neither live streams nor assets are read from their
                            // URI in the background.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener); // on demand stream
                            trackInfoTask = task;
                            task.execute(item.getUri());
                        }
                    }
                } else {
			        // Without a pending track the wait dialog is removed and a toast shown, posted
			        // to run after this preparation returns.
			        if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                                Toast.makeText(Radio97427.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
			        }
				}
			} break;

		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// checks whether we have a phone
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
		TelephonyManager tm = (TelephonyManager)
	        getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
	    } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	        return false;
	    } 	
		return true;
	}


	/**
	 * Checks storage, playlist, index, stream type and phone in that order, showing a toast for
	 * the first failure, and otherwise asks SetRingtoneService to install the item as the chosen
	 * type.
	 */
	private void setAsRingtone(int selectedIndex, int ringtoneType) {
		// Check if external storage mounted for read/write
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(selectedIndex)) {
					item = playlist.getItem(selectedIndex);
				}
				if (item != null) {
					// do not allow setting of a live stream as notification, ringtone or alarm
					if (item.getType().isLiveStream()) {
						String rtType = getRingtoneTypeName(ringtoneType);
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, rtType),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
					    	Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service gets the item, its folder and the type; its result comes
						// back as a broadcast to SetRingtoneReceiver.
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else { 
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
            String rtType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, rtType),
				Toast.LENGTH_LONG)
			.show();
		} 
	} 
	
	private String getRingtoneTypeName(int ringtoneType) {
  		// Maps the three RingtoneManager types to display names for toasts; any other value throws
  		// IllegalArgumentException.
  		String type = null;

  		switch (ringtoneType) {
  			case RingtoneManager.TYPE_RINGTONE: {
  				type = getString(R.string.ringtone);
  			} break;

  			case RingtoneManager.TYPE_ALARM: {
  				type = getString(R.string.alarm_sound);
  			} break;

  			case RingtoneManager.TYPE_NOTIFICATION: {
  				type = getString(R.string.notification_sound);
  			} break;

  			default: {
  				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  			}
  		}
  		return type;
	}

    @Override
    public void onClick(View v) {
        // Routes clicks by view id: play, pause and stop go to the service, prev and next go to
        // the service or move the local index, and the two indicator boxes toggle shuffle and
        // cycle repeat.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist track 0 is requested; the service is given this playlist
                    // just before.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing another playlist, only the local index moves and the
                // list is redrawn, so nothing starts playing.
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Flips between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
                // mode, so with nothing stored the first click gives ONE_TRACK.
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

    /**
     * Cancelled and dropped in onStop so it does not keep walking the playlist after the activity
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service is asked for the playlist manager's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            audioCacheBound = true;
            audioCacheService.requestItem(PLAYLIST_MANAGER_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // On disconnect the bound flag and playlistLoader are cleared, but audioCacheService
            // keeps its reference.
            playlistLoader = null;
        }
    };

    private CacheLoadTask playlistLoader;


    /**
     * Walks the playlist off the main thread to bring cache records in line with the files and
     * with the service's playback, returning whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio97427 radio;

        @Override
        protected Object doInBackground(Object[] info_) {
            boolean updateRequired = false;

            // Without a playlist or cache service there is nothing to check, and false is
            // returned.
            if (radio.playlist == null || radio.audioCacheService == null) {
                return Boolean.valueOf(updateRequired);
            }

            boolean deleteInvalidCacheFiles = CacheSettings.isCacheEnabled();
            boolean forceDownloadEnabled = CacheSettings.isAutoDownload();

            if (radio.audioService != null) {

                // sync streaming cache file data with current streaming status
                boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                // When the service plays another playlist, the empty item stands in so no row
                // counts as current.
                AudioItem streamingTrack = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                int size = radio.playlist.size();

                // The loop checks isCancelled on each item, so a cancel from onStop stops it
                // between items.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String currentUrl = item.getUri();
                        boolean isCurrent = item.isSameAs(streamingTrack);
                        if (radio.audioCacheService.hasItem(currentUrl)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(currentUrl);
                            if (cacheItem.isComplete()) {
                                File mediaFile = null;
                                boolean isValidFile = false;
                                // The file is checked only when CacheSettings.isCacheEnabled() is
                                // true; otherwise isValidFile stays false and a complete entry is
                                // marked not saved.
                                if (deleteInvalidCacheFiles && radio.audioCacheService != null && currentUrl != null && currentUrl.length() > 0) {
                                    String filePath = radio.audioCacheService.getFilePath(currentUrl);
                                    mediaFile = new File(filePath);
                                    if (mediaFile != null) {
                                        isValidFile = mediaFile.exists();
                                    }
                                }
                                if (!isValidFile) {
                                    radio.audioCacheService.setSaved(currentUrl, false);
                                    updateRequired = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.getState();
                            // With auto download on, queued entries for cacheable non-live items
                            // start downloading.
                            if (forceDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    radio.audioCacheService.downloadItem(item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) { // currently streaming
                                    // A row marked playing or streaming that is not the service's
                                    // current track is set to STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        radio.audioCacheService.setState(currentUrl, CacheItem.CacheState.STOPPED);
                                        updateRequired = true;
                                    }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (isSamePlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) { // playing or buffering
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(currentUrl, CacheItem.CacheState.STREAMING);
                                    updateRequired = true;
                                } else {
                                    radio.audioCacheService.setState(currentUrl, CacheItem.CacheState.PLAYING);
                                    updateRequired = true;
                                }
                            } else if (radio.audioService.isPaused()) { // paused
                                radio.audioCacheService.setState(currentUrl, CacheItem.CacheState.PAUSED);
                                updateRequired = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the saved files are checked, and no playback states are
                // changed.
                int size = radio.playlist.size();

                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String currentUrl = item.getUri();
                        if (radio.audioCacheService.hasItem(currentUrl)) {
                            boolean isValidFile = false;
                            CacheItem cacheItem = radio.audioCacheService.getItem(currentUrl);
                            if (cacheItem.isComplete()) {
                                File mediaFile = null;
                                if (deleteInvalidCacheFiles && radio.audioCacheService != null && currentUrl != null && currentUrl.length() > 0) {
                                    String filePath = radio.audioCacheService.getFilePath(currentUrl);
                                    mediaFile = new File(filePath);
                                    if (mediaFile != null) {
                                        isValidFile = mediaFile.exists();
                                    }
                                }
                                if (!isValidFile) {
                                    radio.audioCacheService.setSaved(currentUrl, false);
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updateRequired);
        }


        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only for a run that changed a record and was not cancelled.
            if (!isCancelled()) {
                if (updated) {
                    BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


        @Override
        protected void onCancelled() {
        }
    }


    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, adds a shareable URI, and
        // wraps the result in the listening_to string; e.g. title "Song", artist "Band", year
        // "1999" gives "Song (Band, 1999)".
        String audioText = "";
        if (item != null) {
            audioText = item.getTitle();
            if (audioText != null && audioText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    audioText +=  " (";
                    if (hasArtist) {
                        audioText += artist;
                        if (hasAlbum) {
                            audioText += ", " + album;
                        }
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        audioText += album;
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasYear) {
                        audioText += year;
                    }
                    audioText += ")";
                }
                if (item.hasShareableUri()) {
                    if (audioText.length() > 0) {
                        audioText+= " ";
                    }
                    audioText += item.getUri();
                }
            } else {
                // Without a title the URI stands alone, and with no URI either the text inside
                // listening_to is empty.
                String fileName = item.getUri();
                if ((fileName != null) && (fileName.length() > 0)) {
                    audioText = item.getUri();
                } else {
                    audioText = "";
                }
            }
        }
        return getString(R.string.listening_to, audioText);
    }

    private Intent createShareIntent() {
        // With an active service the share text is its now playing text, unless empty or the
        // no_track string, followed by a shareable URI; otherwise it is built from the playlist's
        // current item.
        String nowPlayingText = "";
        if (audioService != null && audioService.isActive()) {
            String metadata = audioService.getNowPlayingText();
            if ((metadata != null) && (metadata.length() > 0) && !metadata.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, metadata);
            }
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
                if (currentTrack.hasShareableUri()) { // is http link
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentTrack.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(currentItem);
        }
        String playingText = (nowPlayingText.length() == 0)
                ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId))
                : nowPlayingText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, playingText);
        return intent;
    }


    private void showRefreshProgress() {
        // Shows the spinner in place of the refresh item if the menu exists; otherwise the request
        // is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared in both branches so a deferred request is not shown later by
        // onCreateOptionsMenu.
        startProgressWhenReady = false;
    }


    private void setTimeText(String newElapsedTime) {
        // Looked up by id on first use; no view is cleared by onStop here, so once found it stays
        // held.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(newElapsedTime);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when no view is found, so the text is saved and set again after recreation.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The last text given to setTrackTitle, used to decide whether a stopped service blanks the
     * title.
     */
    private String statusText;



    /**
     * Records the list scroll and playlist position in the activity's own preferences so
     * refreshPlaylistView can restore the scroll.
     */
    private void savePlaybackState() {
        // Remember the list position and current track in the activity preferences
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                int index = getListView().getFirstVisiblePosition();
                View v = getListView().getChildAt(0);
                // With row 5 first and its view 12 pixels above the top, index 5 and top -12 are
                // stored; an empty list stores 0.
                int top = (v == null) ? 0 : v.getTop();
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit(); // Commit the edits
            }
        }
    }
}
