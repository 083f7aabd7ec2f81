/*
 * Shows an audio playlist in a list and drives a bound playback service from it, mirroring that
 * service's state in the title, time text, seek bar and play/pause buttons. On create, the
 * playlist is either built straight from resource arrays or requested from a separate playlist
 * manager service, whose load, expand, save and error broadcasts are handled by
 * PlaylistManagerReceiver. That receiver swaps in the new playlist, hands it to the playback
 * service and redraws the list. Playback commands go to the service as start-service intents, and
 * its state, position, text and error broadcasts update the controls only while the service plays
 * this same playlist. The service binding and the three receivers are set up in onStart and torn
 * down in onStop, so they are live only between those calls. Long-press menus, the track-info
 * dialogs, sharing and ringtone requests all resolve a list position to a playlist item the same
 * way.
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
 * Implements View.OnClickListener so that the play, pause and stop buttons wired in onCreate, and
 * any other control whose id onClick checks, all report to the single onClick below.
 */
public class Radio94834 extends SherlockListActivity implements View.OnClickListener {

	
	private static boolean firstRun = true;
		
	/**
	 * Static, so one resolver is shared by every instance of this screen; onCreate asks it for the
	 * "list" value when it sets up the action bar.
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper only in that case, and onStart
	 * and the share text then reuse the same id.
	 */
	int themeResId = -1;
	
	/**
	 * Starts as STREAM but is overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Non-null exactly while registered: onStart creates and registers it only when it is null,
	 * and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED replace the shown playlist with
	 * the manager's current one, NOT_LOADED falls back to expanding from resources, and an ERROR
	 * whose status is ERROR_EXPANDING clears the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Decided before the playlist field is replaced, because afterwards the comparison
				// would be against the new playlist. It is true when the service holds no playlist
				// or holds the one about to be replaced, and in that case the service is given the
				// new one below.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// Cache the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both are read before the field is reassigned so the loaded playlist inherits
				// them: repeat comes from the saved REPEAT_MODE preference, while shuffle comes
				// from the current playlist, else the service, else SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager publishes its result through this static slot; when it is null the
				// old playlist, the list and the service are left as they were.
				Playlist loaded = Radio94834_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					// Here newPlaylist and the playlist field are the same object, so
					// syncServicePlaylist sees an equal playlist and skips its track-index
					// carry-over. refreshList then rebinds the adapter, and savePlaylist writes
					// the result back through the manager.
					syncServicePlaylist(playlist);
					refreshList(getListView());
					savePlaylist();
					
					// audioService was non-null when wasPlaying was set, so the dereference here
					// cannot see null within this callback.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					updatePlaybackUi();
					// Paused on this playlist means the time text should stay put, so the blink
					// timer started by earlier state changes is stopped.
					if (audioService != null && isPlayingFromPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays;
				// expandPlaylist also shows the refresh spinner until EXPANDED or ERROR arrives.
				expandPlaylist();
			} else if ("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement steps as PLAYLIST_LOADED, except that nothing is saved here,
				// because expandPlaylist sends SAVE_AFTER_EXPANDING with the request, and the
				// spinner is hidden whether or not a playlist came back.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						wasPlaying = true;
					}
				}

				// Cache the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expanded = Radio94834_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				hideRefreshProgress();
			} else if ("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.selrinex.Radio94834.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field. A status string that names no
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException; a missing
				// extra is simply ignored.
				String statusText = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio94834 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	
	/**
	 * True when the resource arrays need expanding by the playlist manager. It decides whether the
	 * refresh item is offered, whether onStop saves the playlist and whether onRestart reloads it,
	 * and it survives recreation through the saved bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a start without saved state. It marks the single chance to auto-start track 0,
	 * which refreshList and onServiceConnected both check and both clear.
	 */
	private boolean initialLoad;
	
	/**
	 * Set in onRetainNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainedConfig;
	
	/**
	 * Scroll state of the list, taken from onSaveInstanceState or onRestoreInstanceState and
	 * applied once in the next onResume, then cleared so later resumes keep the current scroll.
	 */
	private Parcelable savedListState;
	
	/**
	 * Non-null only while the built options menu contains the refresh item; showRefreshProgress
	 * and hideRefreshProgress act on it when present.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Set when progress is requested before the refresh item exists, so that onCreateOptionsMenu
	 * can show the spinner once the item is created.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle and set
	 * true whenever the playlist is expandable.
	 */
	private boolean refreshPending;
	
	/**
	 * True from the moment a lookup finishes until the info dialog is dismissed or cancelled. It
	 * is saved across recreation, and when restored true onCreate passes a zero maximum age to
	 * loadPlaylist.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Vertical scroll of the info dialog, read from its scroll view when state is saved and
	 * reapplied by a posted scrollTo in onPrepareDialog; each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
    
	/**
	 * Contents of the info dialog. A null or empty value hides the whole heading, line and text
	 * group for that field, except the title, which falls back to the no-title string.
	 */
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a restored non-null
     * value tells onCreate a lookup was under way, and every completion or failure path clears it.
     */
    AudioItem pendingTrackItem;

	/**
	 * The running lookup task; cancelling the progress dialog or destroying the activity cancels
	 * it, and each result listener clears it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Added to list positions to get playlist indexes. It starts at 0, so a list position and a
	 * playlist index coincide unless this field is changed.
	 */
	private int listOffset;
	
	/**
	 * The playlist shown in the list. It can be replaced by the manager's loaded or expanded
	 * playlist, or by the service's own instance when the two match on connect.
	 */
	private Playlist playlist;

	private CacheLoadTask syncTask;
	
	/**
	 * Cancelled with interruption and cleared in onStop, so no refresh runs against a stopped
	 * screen.
	 */
	private CacheRefreshTask cacheSyncTask;
	
	/**
	 * Looked up lazily wherever it is needed and set to null in onStop, so after a restart it is
	 * found again in the current view hierarchy.
	 */
	private SeekBar seekBar;
	
	private TextView timeText;
	
	private TextView titleText;
	
	private ImageView artImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Last text passed to setTrackTitle, saved and restored with the instance state. Receivers
	 * compare it with the no-track string to decide whether a stopped player should blank the
	 * title.
	 */
	private String statusText;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after the unbind in onStop it
	 * can still point at the last service instance.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    
	/**
	 * Set by cacheConnection when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * True once the player connection reports a connection; onStop unbinds only in that case.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so that onStart does not issue a
     * second bind while the first is still pending.
     */
    private boolean bindRequested = false;
    
    // Which items the track context menu offers
    private boolean showRingtoneMenu = false;
    /**
     * These flags gate both adding the items in onCreateContextMenu and acting on groups 1 to 3 in
     * onContextItemSelected.
     */
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    
    /**
     * Adds the context-menu share item, group 4.
     */
    private boolean showShareMenu = true;
    /**
     * When false, the options-menu share item is removed, so sharing from the options menu exists
     * only through the ShareActionProvider.
     */
    private boolean showShareProvider = false;
     
    /**
     * Visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Reused so that a new message replaces the text of the same Toast instead of queuing another
     * one.
     */
    private Toast toast = null;
    
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; the
     * track-info fallbacks use it to run dialog changes later.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so controls
     * never show another screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingFromPlaylist()) {
	            if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
	            	// The STATE extra must name a PlaybackState constant; a missing extra or an
	            	// unknown name makes valueOf throw.
	            	String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
	            	intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
	            	
	                switch (AudioService.PlaybackState.valueOf(stateName)) {
	                // Preparing shows the service's now-playing text, switches to the pause
	                // button, resets progress to 0:00 and starts the blink.
	                case Preparing:
	                	if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						setPlayPauseVisible(true);
						if (blinker != null && timeText != null) {
							blinker.start();
							timeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop sets it to null.
					// setPlayPauseVisible(false) brings back the play button.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisible(false);
						if (blinker != null && timeText != null) {
							blinker.start();
							timeText.setVisibility(View.VISIBLE);
						}
						// A title that is already the no-track string, or a null one, is kept; any
						// other text, including an error message set earlier, is blanked.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi also restarts the one-second progressUpdater loop while the
					// service reports playing.
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisible(true);
						if (blinker != null && timeText != null) {
							blinker.start();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					// Pause keeps the last position text and freezes the blink.
					case Paused:
						setPlayPauseVisible(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					default:
						break;
	                }
	            	
					// Redraws the rows so per-row playback markers follow the new state.
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
	            } else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
	            	// The position extra defaults to 0 when missing. Without a seek bar, only the
	            	// time text follows the position.
	            	if (seekBar == null) {
	            		seekBar = (SeekBar) findViewById(R.id.seekbar);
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
	            	// A missing or empty text becomes the no-track string. A real text is replaced
	            	// by "" while the service is stopped and the title is not already no-track;
	            	// for example, stopped with statusText "Song A" gives a blank title.
	            	String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
	            	if (nowPlaying == null || nowPlaying.length() == 0) {
	            		nowPlaying = getString(R.string.no_track);
	            	} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
	            	}
	            	setTrackTitle(nowPlaying);
	            } else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if ("com.selrinex.broadcast.ERROR".equals(action)) {
	            	// The error text becomes both the title and statusText, so a later Stopped
	            	// broadcast blanks it.
	            	String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
	            	if (error != null) {
		            	setTrackTitle(error);
	            	}
	            }
            }
        }
    	
    }
    
    /**
     * Registered in onStart for the ringtone service's two result actions; neither branch changes
     * the screen.
     */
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
     * Each tick flips the time text: with blinkVisible false, the first run hides it and sets the
     * flag true, and the next run shows it again. A missing time view leaves the flag unchanged.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		public void run() {
			if (timeText != null) {
				if (blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			} 
		}

	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The stub is inflated before any findViewById below, so views from radio_controls can be
		// found by those lookups.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			
			// With NO_ID, ViewStub does not overwrite the inflated root's id, so the root keeps
			// the id from its own layout.
			controls.setInflatedId(View.NO_ID);
			View controlView = controls.inflate();
			// If inflation yields no view, the stub is hidden instead of leaving an empty area.
			if (controlView == null) {
				controls.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView) controlView.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						// A string ColorParser rejects throws IllegalArgumentException, which is
						// swallowed so the title keeps its layout color.
						int color = ColorParser.parse("#bebebe");
						titleText.setTextColor(color);
					} catch (IllegalArgumentException e) {}
				}
			}
		}
		
		// Each button is wired only when the layout has it; a missing one is skipped rather than
		// failing.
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
		
		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
    	if (ab != null) {
    		ThemeHelper.setupActionBar(ab, false, themeResolver.resolve(this, "list"));
    		ThemeHelper.applyTheme(this, ab, themeResId);	
    	}
		
		ListView listview = getListView();
		// Long-pressing a row opens onCreateContextMenu.
		registerForContextMenu(listview);
		
		// True when a track-info lookup was in progress at save time; it forces a zero maximum age
		// below.
		boolean restoreInfo = false;	
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingTrackItem != null) {
            	restoreInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // Restoring the title through setTrackTitle also sets statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
	            setTrackTitle(statusText);
            }
        	// Restored so that an options menu created later can show the spinner and keep the
        	// refresh item.
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
        
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a start without saved state may auto-play track 0.
		initialLoad = savedInstanceState == null;
		
		// When the manager is idle, the playlist is either requested from it, if expandable, or
		// built right here; when it is busy, its broadcast will deliver the playlist later.
		if (!Radio94834_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio94834_track_types, R.array.Radio94834_track_files);
		
			if (playlistExpandable) {
				refreshPending = true;
				// load if saved playlist is more than a day old (1000 * 60 * 60 * 24)
				long loadIfOlderThanMs = showingTrackInfo || restoreInfo ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(loadIfOlderThanMs);
			} else {
				// Built synchronously from the resource arrays. On a new instance the playlist and
				// service fields are both null, so getShuffleMode yields SEQUENTIAL here.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio94834/radio_playlist_464585_378700_94834")
					.setResources(this,
						R.array.Radio94834_track_files,
						R.array.Radio94834_track_titles,
						R.array.Radio94834_track_descriptions,
						R.array.Radio94834_track_types
					)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
				// Creates the adapter for the new playlist; the service is not bound yet, so
				// auto-play is left to onServiceConnected.
				refreshList(listview);
			}
		} else {
			
			// A restored start keeps playlistExpandable from the bundle, and only a fresh start
			// recomputes it and the refresh flag.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio94834_track_types, R.array.Radio94834_track_files);
				refreshPending = playlistExpandable;
			}

			// showRefreshProgress defers to onCreateOptionsMenu when the refresh item does not
			// exist yet.
			if (Radio94834_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		// The window service's default display gives the rotation; rotation stays -1 if no display
		// is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
    protected void onStart() {
    	super.onStart();
    	
    	LifecycleHelper.onStart(this);
    	
    	ThemeHelper.applyActionBarTheme(getSupportActionBar(), this.themeResId);
    	
    	playerType = PodcastPreferences.getPlayMode(this);
    	
    	// Binds only once per start; the connection callback sets serviceBound later, and
    	// bindRequested covers the gap between the two.
    	if (!serviceBound && !bindRequested) {
    		// bind and start the music service
    		bindRequested = true;
        	// BIND_AUTO_CREATE creates the service if needed. The connection arrives
        	// asynchronously, so updatePlaybackUi below still uses whatever audioService held
        	// before.
        	Intent startIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
        	startIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
        	bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Each receiver is created and registered only when its field is null, which onStop
    	// restores.
    	if (audioReceiver == null) {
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
    	
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.selrinex.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	
    	// Registered for all five manager actions, including SAVED, whose branch does nothing.
    	if (playlistReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.selrinex.Radio94834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.selrinex.Radio94834.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, filter);
    		}
    	}
    	
    	updatePlaybackUi();
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-synced on restart: an EXPANDED status is expanded
		// again, while a SAVED one is reloaded with a one-day maximum age.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio94834_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24); // load if more than a day old
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // Applied once and cleared, so only the first resume after a restore moves the list.
        if (savedListState != null) {
        	getListView().onRestoreInstanceState(savedListState);
        	savedListState = null;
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
		// saveListPosition runs after super.onPause, writing the scroll position and player state
		// that refreshList reads back.
		LifecycleHelper.onPause(this);		
		super.onPause();		
		saveListPosition();
		
		retainedConfig = false;
	}

	@Override
	protected void onUserLeaveHint () {
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio94834_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
    	// unbind from the music service
    	if (serviceBound) {
    		// Unbinding leaves audioService set; onServiceConnected replaces it on the next bind.
    		unbindService(playerConnection);
    		serviceBound = false;
    		bindRequested = false;
		}

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // Started again by updatePlaybackUi once the next onStart binds to a playing service.
        if (timeText != null) {
            // progressUpdater reposts itself on either the seek bar or the time text, so both are
            // cleared.
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these forces fresh lookups next time, and a null titleText also lets
        // updatePlaybackUi rewrite the title from the service.
        titleText = null;
		seekBar = null;
		
		// Also clears progressPending, so a stopped screen does not replay the spinner.
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		// The lookup task is cancelled with interruption, so its listener is not expected to show
		// a dialog on a destroyed screen.
		if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
		pendingTrackItem = null;
		
		if (blinker != null) {
			blinker.stop();
		}
		
		this.audioService = null;
		
		// Drops both drawables from the art view before releasing it.
		if (artImage != null) {
			artImage.setImageDrawable(null);
			artImage.setBackgroundDrawable(null);
			artImage = null;
		}
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Records that the activity is being kept across a configuration change; onPause resets
		// the flag.
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		
        super.onSaveInstanceState(outState);

        // Kept in the field as well as the bundle, so onResume can reapply it even if
        // onRestoreInstanceState is not called.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        
        if (pendingTrackItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read live from the dialog only while it is showing; otherwise the last saved
        // trackInfoScrollY stays in the field but is not written.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        // These strings are written even when null; Bundle.getString then returns null, and null
        // hides the matching field group.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
    	outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);        
        outState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * On connect, the UI is refreshed first, then the two playlists are reconciled: an empty
	 * service gets ours, a matching service keeps its own instance, which then becomes ours and
	 * the adapter's, and otherwise neither side changes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
    	
    	// The service returned an IBinder object. Cast to the appropriate class and assign it to our instance variable.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            
        	updatePlaybackUi();
        	
        	// Paused on this playlist means the blink started by earlier broadcasts is stopped.
        	if (audioService != null) {
			    if (isPlayingFromPlaylist()) {
	        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {			        		
							blinker.stop();
			        	}
					} 
			    } 
		    } 

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is handed ours with auto-play
				// turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance keeps its current index and state visible in
					// the list.
					playlist = servicePlaylist;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Track 0 is considered only once per fresh start. refreshList checks the same flag and
				// rule, so whichever of the two first has both a playlist and a bound service decides.
				if (initialLoad) {
					// Example: a stopped service plays track 0; a service paused on another
					// playlist also plays track 0; a service paused on this playlist, or playing,
					// is left alone.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					initialLoad = false;
				}
			}
        }
        
        // Only the flag is cleared; audioService keeps pointing at the disconnected instance.
        public void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
        
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
    	// The service returned an IBinder object. Cast to the appropriate class and assign it to our instance variable.
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Like the player connection, the binder must be a ServiceBinder.
        	cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        	cacheBound = true;

           	// Asks the cache service for the item named by this fixed file name as soon as it is
           	// bound.
           	cacheService.requestItem("Radio94834_cache.dat");
        }
        
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	// Clears the load task reference along with the bound flag.
        	syncTask = null;
        }
        
    };
    
    /**
     * Reconciles cache entries with the playlist off the main thread. The activity field must be
     * set before execute, and the Boolean result tells onPostExecute whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {
		
		Radio94834 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The value held in deleteCompleted comes from CacheSettings.isCacheEnabled.
				boolean deleteCompleted = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				int count = activity.playlist.size();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item counts only when it plays this playlist;
					// otherwise AudioItem.empty() is compared against every row.
					AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();  
					// sync the playlist with the cache
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.getUri();
							boolean current = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasItem(fileName)) {
								CacheItem item = activity.cacheService.getItem(fileName);
								// A complete entry is marked not saved unless deleteCompleted is
								// true and its file exists. For example, deleteCompleted false
								// gives setSaved(false); true with the file present leaves it;
								// true with the file missing gives setSaved(false).
								if (item.isComplete() && !(deleteCompleted && activity.cacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.cacheService.getFilePath(fileName))).exists())) {
	    							activity.cacheService.setSaved(fileName, false);
	    							changed = true;
	    						}
								CacheItem.CacheState state = item.getState();
								// With auto-download on, queued entries start downloading, but
								// only for cacheable items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
	    							if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
	    								activity.cacheService.downloadItem(audioItem.getUri(), false, false);
	    							}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatches || !current)) {
                                    activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								} 
							}
							// The current row takes STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves its state as it was.
							if (playlistMatches && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}					
				} else {					
					// sync the playlist with the cache
					for (int i = 0; i < count  && !isCancelled(); i++) {
						// With no service, only the saved-flag pass runs, and playback states are
						// untouched.
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.getUri();
							if (activity.cacheService.hasItem(fileName)
									&& activity.cacheService.getItem(fileName).isComplete()
									&& !(deleteCompleted && activity.cacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.cacheService.getFilePath(fileName))).exists())) {
    							activity.cacheService.setSaved(fileName, false);
    							changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean b = (Boolean) o;
    		// A cancelled task skips the redraw even when entries changed.
    		if (!isCancelled() && b.booleanValue()) {
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			
		}

    }
    
    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		// A service without a playlist skips index matching and just receives the new one.
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.resetSeed();
    			// Compares against the playlist field, not the argument; when they are equal, the
    			// carry-over below is skipped.
    			if (!servicePlaylist.isEqualTo(playlist)) {
    				// A different playlist identity leaves the service untouched, and the method
    				// returns before setPlaylist.
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The index is trusted only if it points at the service's current item;
    				// otherwise the item is searched for in the new playlist by identity, then by
    				// URI. For example, a current item at index 1 that sits at index 3 in the new
    				// list gives 3.
    				int currentIndex = servicePlaylist.getCurrentIndex();
    				if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						currentIndex = newPlaylist.indexOf(currentItem);
    						if (currentIndex == -1) {
    							currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
    						}
    					} else {
    						currentIndex = -1;
    					}
    				}
    				// An index of -1, or one that is out of range, leaves the new playlist's index
    				// unchanged.
    				if (newPlaylist.isValidIndex(currentIndex)) {
    					newPlaylist.setCurrentIndex(currentIndex);
    				}
    			}
    			// Copies the service's playback state so the new playlist reports the same state.
    			newPlaylist.setPlaybackState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.syncPlaylist();
    	}
    }
    
    /**
     * Publishes an empty playlist through the manager's static slot, then sends the resource array
     * ids and the file name so the manager can fill it, save it and broadcast EXPANDED.
     */
    private void expandPlaylist() {

    	Intent expandPlaylistIntent = new Intent(
    			"com.selrinex.Radio94834.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(),
    			Radio94834_PlaylistManager.class);
		
		Playlist emptyPlaylist =  new Playlist.PlaylistBuilder(this)
				.setFolder("Radio94834/radio_playlist_464585_378700_94834")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
		// If the builder yields nothing, a toast is shown and the list is redrawn with the
		// existing playlist.
		if (emptyPlaylist != null) {
			Radio94834_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
			expandPlaylistIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio94834_track_files);
			expandPlaylistIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio94834_track_titles);
			expandPlaylistIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio94834_track_descriptions);
			expandPlaylistIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio94834_track_types);
			expandPlaylistIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.FILENAME",
					"Radio94834_playlist.json");
			expandPlaylistIntent.putExtra(
					"com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandPlaylistIntent);
			
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
    }
	
	private void refreshList(ListView listview) {
		if (listview != null) {
			// The first call creates the adapter; later calls only swap its playlist, so row
			// layout and listeners persist.
			if (getListAdapter() == null) {
				setListAdapter(
						new PlaylistAdapter(this, playlist,
								R.layout.audio_list_row_radio94834));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
		    	// Reads back the index and pixel offset written by saveListPosition, with 0 and 0
		    	// when nothing is saved.
		    	int listIndex = state.getInt("listIndex", 0);
		    	int listTop = state.getInt("listTop", 0);
		    	getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Track 0 is started on the first load only if the service is stopped, or if it is
			// paused on a different playlist. initialLoad is cleared either way, so this chance
			// comes only once.
			if (initialLoad && playlist != null && audioService != null) {
				// Compares with the service's playlist before playTrackAt hands ours over.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				initialLoad = false;
			}				
		}
	}
	
	private void playTrackAt(int index) {
		
		if (playlist != null) {
			// The index is set before the service receives the playlist, so the service sees the
			// chosen track as current.
			playlist.setCurrentIndex(index);
		}

		// Requires the list adapter to be set, since the item is fetched through it; a null item
		// does nothing.
		Object o = getListAdapter().getItem(index);
		AudioItem audioItem = (AudioItem) o;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				// Auto-play is turned off, and the explicit play intent with TRACK_INDEX starts
				// the track.
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Clearing the cached title view makes the next updatePlaybackUi write the
				// now-playing text.
				titleText = null;
	        	// An unbound service is bound with the same play intent; otherwise the controls
	        	// are refreshed at once.
	        	if (!serviceBound) {
	        		bindRequested = true;
	        		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        	} else {
	        		updatePlaybackUi();
	        	}
			}
		}
	}

	/**
	 * list item click handler
	 */
	@Override
	protected void onListItemClick(ListView listview, View selectedView, int position, long id) {

		// Converts the list position into a playlist index; negative results are ignored, but
		// super is still called.
		int actualPosition = listOffset + position;
		if (actualPosition >= 0) {
	    	playTrackAt(actualPosition);
		}
	
    	super.onListItemClick(listview, selectedView, position, id);
    }
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applied to both the service and the local playlist so they cannot disagree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		// Stored under REPEAT_MODE in the shared preferences that getRepeatMode reads; commit
		// writes synchronously.
		android.content.SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null) {
			android.content.SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
					
			}
		}
		// Passing null or "" updates silently, which the options menu does.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's playlist may be a different instance from ours, so both are updated.
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		android.content.SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null) {
			android.content.SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				// Stored as PLAYLIST_MODE; getShuffleMode reads from the playlist or the service
				// rather than from this key.
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Set the shuffle mode if not set, from the playlist, if any
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// Precedence is the local playlist, then the service, then SEQUENTIAL.
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// A stored name that matches no RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void saveListPosition() {
		// Records the first visible row and its pixel top, so a row 5 scrolled 20 px out of view
		// saves (5, -20), which setSelectionFromTop restores exactly.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
	    int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
	    	SharedPreferences.Editor editor = state.edit();
	    	if (editor != null) {
	    		editor.putInt("listIndex", listIndex);
	    		editor.putInt("listTop", listTop);
				// Player state and current track are saved only when a playlist exists.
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
    	
    	MenuInflater inflater = this.getSupportMenuInflater();

    	// The share item comes from this menu, so it is kept or removed before the default menu is
    	// added.
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	if (this.showShareProvider) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
            	ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
            	if (shareActionProvider != null) {
            		shareActionProvider.setShareHistoryFileName("share_history.xml");
            		Intent shareIntent = createShareIntent();
            		shareActionProvider.setShareIntent(shareIntent);
                }
    		}
        } else {
            menu.removeItem(R.id.share);
        }
        
    	// The refresh item is searched for only after both menus are inflated.
    	inflater.inflate(R.menu.default_options_menu, menu);
    	
    	// A spinner requested before the menu existed is shown now, through the deferred
    	// progressPending flag.
    	if (this.refreshPending) {
	    	this.refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (this.progressPending) {
		    	this.showRefreshProgress();
		    }
    	} else {
    		this.refreshMenuItem = null;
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
        
    	boolean handled = false;
    	// Handle item selection
        switch (item.getItemId()) {
	        // Stop sends the service's stop action; with no service it is still reported as
	        // handled.
	        case R.id.stop:
	        	if (audioService != null) {
	    			Intent intent = new Intent(
	    					audioService.getStopAction(), null,
	    					this, audioService.getClass());
	    			startService(intent);
                }

				handled = true;
				break;
	    	case R.id.refresh:
	    		saveListPosition();
	    		expandPlaylist();
				handled = true;
				break;
			case R.id.share:
	    		startActivity(createShareIntent());
				handled = true;
				break;
	        // The shuffle cases leave handled false, so ThemeHelper and super also see these
	        // items.
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		        break;
	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		        break;
	        // Repeat items count as handled only when a playlist exists.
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
	        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
	        	break;
	        default:
	        	break;
        }

        // Unhandled items go to ThemeHelper first, then to the superclass.
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingFromPlaylist() {
		// True only when bound and the service holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, view, menuInfo);

		// The menu item id carries the list position, and the group id carries the action;
		// onContextItemSelected decodes both.
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int actualPosition = contextMenuInfo.position + listOffset;
		// Positions outside the playlist get no menu items at all.
		if (playlist != null && playlist.isValidIndex(actualPosition)) {
			AudioItem audioItem = playlist.getItem(actualPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);	
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone item needs both the flag and a telephony-capable device.
			if (showRingtoneMenu) {
	    		if (isPhoneDevice()) {
	    			// Set as ringtone menu item
	    			menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);		 
	    		}
	    	}
			if (showNotificationMenu) {
	    		// Set as notification sound menu item
	    		menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);		 
	    	}
			if (showAlarmMenu) {
			   	// Set as alarm sound menu item
	    		menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);		 
	    	}
			if (showShareMenu) {
				// Share menu item
	    		menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
	    	}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {

		boolean handled = false;
		// The item id is the list position stored in onCreateContextMenu; listOffset turns it back
		// into a playlist index.
		int contextPosition = menuItem.getItemId();
		if (contextPosition != -1) {
			int actualPosition = contextPosition + listOffset;

			int groupId = menuItem.getGroupId();
			
			switch (groupId) {
				case 1:
					// Groups 1 to 3 act only when their flag is on, matching what the menu
					// offered.
					if (showRingtoneMenu) {
						requestRingtone(actualPosition, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (showNotificationMenu) {
						requestRingtone(actualPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (showAlarmMenu) {
						requestRingtone(actualPosition, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (showShareMenu) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(actualPosition);
							if (audioItem != null) {
								// An empty description is replaced by the listening text with the
								// app name.
								String description = describeTrack(audioItem);	
								if (description.length() == 0) {
									description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
				case 6:
		        	// Info requests store the item and open the progress dialog; onPrepareDialog
		        	// then starts the matching lookup.
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(actualPosition);
		        		if (audioItem != null) {
		        			if (audioItem.getType().isLiveStream()) {
			        			pendingTrackItem = audioItem;
			    				showDialog(3);
		        			} else {
			        			pendingTrackItem = audioItem;
			    				showDialog(3);
		        			}
		        		}
		        	}
					break;
				case 11:
					if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(actualPosition);
		        		// Only cacheable items that are not live streams are downloaded. When the
		        		// cache service is not bound, the same request goes out as a DOWNLOAD
		        		// intent with AUTOPLAY true.
		        		if (audioItem != null && audioItem.isCacheable()) {		        			
		        			if (!audioItem.getType().isLiveStream()) {
			        			if (cacheService != null) {
									cacheService.downloadItem(audioItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
					        		startService(intent);
								}
		        			}
		        		}
		        	}
					break;
				case 12:
					if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(actualPosition);
		        		// Same as group 11, but with auto-play off, both in the direct call and in
		        		// the intent.
		        		if (audioItem != null && audioItem.isCacheable()) {
		        			if (!audioItem.getType().isLiveStream()) {
			        			if (cacheService != null) {
									cacheService.downloadItem(audioItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
					        		startService(intent);
								}
		        			}
		        		}
		        	}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
		        		AudioItem audioItem = playlist.getItem(actualPosition);
		        		if (audioItem != null) {
		        			cacheService.cancelDownload(audioItem.getUri());
		        		}
		        	}
					break;
				case 14:
					playTrackAt(actualPosition);
					break;
				case 15:
					playTrackAt(actualPosition);
					break;
				case 16:
					// Pause, and group 17's stop, act only on the row the service is currently
					// playing from this playlist.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrent = false;
						// For the current row, the service position resets and the cached byte
						// count becomes 0; for other rows, only the byte count is reset, and only
						// when the cache service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualPosition)) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							
							if (cacheService != null) {
								cacheService.setBytes(playlist.getUri(actualPosition), 0);								
							}
							isCurrent = true;
						} else if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(actualPosition), 0);
							isCurrent = true;
						}
						
						if (isCurrent) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(actualPosition);
		        		if (audioItem != null) {
		        			// Deletes through the bound cache service, or else through a DELETE
		        			// intent to it.
		        			if (cacheService != null) {
								cacheService.deleteItem(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE",
										null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
				        		startService(intent);
							}
		        		}
		        	}
					break;
				default:
					// Unknown groups return the superclass result directly, skipping handled =
					// true.
					handled = super.onContextItemSelected(menuItem);
					return handled;
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	switch (id) {
	    	case 0:
	            dialog = DialogFactory.create(this);
	            break;
	        case 2:
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	// The view is kept in trackInfoView so that onPrepareDialog can fill it each time
	        	// the dialog is shown.
	        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        	dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Dismissing either way clears showingTrackInfo, so a recreation does
							// not reopen the dialog.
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
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes dialog 3, so the next request
						// builds a fresh progress dialog.
						if (trackInfoTask != null) {
				    		trackInfoTask.cancel(true);
				    		trackInfoTask = null;
				    		pendingTrackItem = null;
				    		removeDialog(3);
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
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2) {
    		// Fills the dialog only while showingTrackInfo is true and its view exists.
    		if (showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null) {
    				// An empty or null title falls back to the no-title string instead of being
    				// hidden.
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				titleText.setText(trackInfoTitle);
    				} else {
    					titleText.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			// Artist, album, year, stream info and description each show their heading, line
    			// and text together, or hide all three when empty.
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artistText != null) {
    					artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artistText != null) {
    					artistText.setVisibility(View.GONE);
    				}
    			}

    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (albumText != null) {
    					albumText.setText(trackInfoAlbum);
	    				albumText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				if (albumText != null) {
    					albumText.setVisibility(View.GONE);
    				}
    			}

    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (yearText != null) {
    					yearText.setText(trackInfoYear);
	    				yearText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				if (yearText != null) {
    					yearText.setVisibility(View.GONE);
    				}
    			}

    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastText != null) {
    					shoutcastText.setText(trackInfoShoutcast);
	    				shoutcastText.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				if (shoutcastText != null) {
    					shoutcastText.setVisibility(View.GONE);
    				}
    			}
    			
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (descriptionText != null) {
    					descriptionText.setText(trackInfoDescription);
	    				descriptionText.setVisibility(View.VISIBLE);
	    				
	    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    		    	if (scrollView != null) {
		    		    	// The scroll is posted so it runs after the new text is laid out,
		    		    	// restoring the saved offset rather than applying it to stale content.
		    		    	scrollView.post(new Runnable() {

		    		    		public void run() {
		    		    			scrollView.scrollTo(0, trackInfoScrollY);
		    					}
		    		    	});
	    		    	}
    				}
    			} else {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
    				}
    				if (descriptionText != null) {
    					descriptionText.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == 3) {
    		// Captured in a final local so the listeners keep the item even after the field is
    		// cleared.
    		final AudioItem item = pendingTrackItem;
    		if (item != null) {
    			// Live streams get station metadata; other items get tag info from an asset or a
    			// remote URI.
    			if (item.getType().isLiveStream()) {
    				pendingTrackItem = item;
		    		MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {

		    			@Override
						public void onMetadata(ShoutcastInfo shoutcastInfo) {
		    				removeDialog(3);		
							pendingTrackItem = null;
		    				// Both a null result and the ShoutcastInfo.empty() instance, compared
		    				// by identity, fall back to the bare title.
		    				if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
		    					trackInfoTitle = item.getTitle();
					    		trackInfoShoutcast = "";
		    				} else {
		    					String newLine = System.getProperty("line.separator");
		    					if (shoutcastInfo.getSongTitle().length() > 0) {
		    						// With a song title, the title becomes the station title, a
		    						// blank line, then the song.
		    						trackInfoTitle = item.getTitle() + newLine + newLine + shoutcastInfo.getSongTitle();
		    					} else {
		    						trackInfoTitle = item.getTitle();
		    					}
				    			// Builds five lines: online or offline, depending on whether
				    			// getStatus is non-zero, then current and unique listeners, peak
				    			// listeners, max listeners and bitrate.
				    			StringBuilder stringBuilder = new StringBuilder()
				    				.append(shoutcastInfo.getStatus() != 0 ?
				    						getString(R. string.metadata_status_online) : getString(R. string.metadata_status_offline)).append(newLine)
				    				.append(getString(R.string.metadata_current_listeners, shoutcastInfo.getCurrentListeners(), shoutcastInfo.getUniqueListeners())).append(newLine)
				    				.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.getPeakListeners())).append(newLine)
				    				.append(getString(R.string.metadata_max_listeners, shoutcastInfo.getMaxListeners())).append(newLine)
				    				.append(getString(R.string.metadata_bitrate, shoutcastInfo.getBitrate()));
			    				trackInfoShoutcast = stringBuilder.toString();
		    				}
		    				
		    				trackInfoArtist = "";
		    				trackInfoAlbum = "";
		    				trackInfoYear = "";
		    				trackInfoDescription = item.getDescription();
		    				trackInfoScrollY = 0;
		    				
		    				showingTrackInfo = true;
		    				trackInfoTask = null;
		    				
		    				// Each listener removes the progress dialog, fills the fields, sets
		    				// showingTrackInfo and then opens dialog 2.
		    				showDialog(2);
		    			}
		    			
		    		};
		    		
		    		MetadataTask metadataTask = new MetadataTask(listener);
		    		
	    			trackInfoTask = metadataTask;
	    			
		    		// get the shoutcast info for the selected track
	    			metadataTask.execute(new String[] {item.getUri()});
	    			
		    	} else {
	    			pendingTrackItem = item;
	        		TrackInfoListener trackInfoListener = new TrackInfoListener() {
	        			
		    			@Override
						public void onTrackInfo(TrackInfo trackInfo) {
		    				removeDialog(3);
		    				
		    				pendingTrackItem = null;
		    				trackInfoTitle = item.getTitle();
		    				if (trackInfo != null) {
		    					trackInfoArtist = trackInfo.getArtist();
		    					trackInfoAlbum = trackInfo.getAlbum();
		    					trackInfoYear = trackInfo.getYear();
		    				} else {
		    					trackInfoArtist  = "";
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
		    		
		    		if (item.isAsset()) {
		    			
		        		AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
		        		
		        		trackInfoTask = assetInfoTask;
			        	
			        	try {
			        	
			        		String audioFilename = item.getUri();
			        		// The path is folder + "/" + uri, or the uri alone when the folder is
			        		// null or empty; for example, folder "F" and uri "a.mp3" give
			        		// "F/a.mp3".
			        		String folder = playlist != null ? playlist.getFolder() : "Radio94834/radio_playlist_464585_378700_94834";

			        		String assetPath = folder != null && !"".equals(folder)
			        				? folder + "/" + audioFilename
			        				: audioFilename;
			        		AssetFileDescriptor fd = getAssets().openFd(assetPath);
			        		assetInfoTask.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with title
							// and description only; the change is posted so it runs after this
							// onPrepareDialog call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										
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
										
										showDialog(2);
									}
									
								});
							}
						}
		        		
		    		} else {
		    			// Non-asset items are looked up by their URI through a remote task.
		    			RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(trackInfoListener);
		    			
		    			trackInfoTask = remoteInfoTask;
		    			
		    			remoteInfoTask.execute(new String[] {item.getUri()});
		    		}
	    		}
	        } else {
	        	// With no pending item, the progress dialog is removed and a failure toast shown
	        	// instead of a lookup.
	        	if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
			        		Toast.makeText(Radio94834.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
	
	private boolean isPhoneDevice() {
    	boolean isPhoneDevice = true;
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
    		// Devices reporting PHONE_TYPE_NONE are not phones; with no telephony service, the
    		// default true stands.
    		isPhoneDevice = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true; 
    	}
    	return isPhoneDevice;
	}
	
	/**
	 * 
	 * @param actualPosition
	 * @param ringtoneType
	 */
	private void requestRingtone(int actualPosition, int ringtoneType) {  	
		
		// Set as ringtone menu item
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, then a phone for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted) {
			if (playlist != null) {
    			AudioItem audioItem = null;
    			if (playlist.isValidIndex(actualPosition)) {
    				audioItem = playlist.getItem(actualPosition);
    			}
    			if (audioItem != null) {
    				if (audioItem.getType().isLiveStream()) {
						String typeName = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string. unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// Can't set a ringtone on wi-fi, because those devices
							// don't make phone calls.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, its folder and the type; its results come
							// back as broadcasts to SetRingtoneReceiver.
							Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
							setRingtoneService.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneService.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneService.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneService);
						}
					}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R. string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int ringtoneType) {

		String ringtoneTypeName;
		
		// Only the three RingtoneManager types are named; any other value throws, and the callers
		// here pass only those three.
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}
	
	private Intent createShareIntent() {
	    String description = "";
	    String shoutcastTitle = "";
	    
        // With an active service: "listening to <now-playing>", unless it is the no-track string,
        // followed by the current item's shareable URI. Without one: the playlist's current item
        // through describeTrack. The app-name text is used if both yield nothing.
        if (audioService != null && audioService.isActive()) {
	    	shoutcastTitle = audioService.getNowPlayingText();	    	
	    	if (shoutcastTitle != null && shoutcastTitle.length() > 0 && !shoutcastTitle.equals(getString(R.string.no_track))) {
	    		description = getString(R.string.listening_to, shoutcastTitle);
	    	}
	    	AudioItem currentItem = audioService.getCurrentItem();
	    	if (currentItem != null && currentItem.hasShareableUri()) {
	    		if (description.length() > 0) {
	    			// A space separates the text from the URI only when text precedes it.
	    			description = description + " ";
	    		}
		    	description = description + currentItem.getUri();
	    	}
	    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    	description = describeTrack(playlist.getCurrentItem());
	    } 
		
		if (description.length() == 0) {
			description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
		
		return shareIntent;
	}

	private String describeTrack(AudioItem currentItem) {
		String description = "";
		if (currentItem != null) {
    		// Format is "Title (Artist, Album, Year) uri", skipping missing parts; for example,
    		// title "Song", artist "A" and year "1999" give "Song (A, 1999)".
    		description = currentItem.getTitle(); 
			if (description != null && description.length() > 0) {
				String artist = currentItem.getArtist();
				String album  = currentItem.getAlbum();
				String year = currentItem.getYear();

				boolean hasArtist = artist != null && artist.length() > 0; 
				boolean hasAlbum = album != null && album.length() > 0; 
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description = description + " (";
					if (hasArtist) {
						description = description + artist;
						if (hasAlbum) {
							description = description + ", " + album;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasAlbum) {
						description = description + album;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasYear) {
						description = description + year;
					}
					description = description + ")";
				}
				// The URI is appended only when the item reports it as shareable.
				if (currentItem.hasShareableUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}
			    	description = description + currentItem.getUri();
				}
			} else {
				// With no title, the URI alone describes the track, or "" when it is empty too.
				String filename = currentItem.getUri();
				if (filename != null && filename.length() > 0) {
					description = currentItem.getUri();
				} else {
					description = "";
				}
			}
    	}
		// The result is always wrapped in the listening_to string.
		return getString(R.string.listening_to, description);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {				
		        if (audioService != null) {
		        	// Hands our playlist to the service, then plays its current index, or 0 when
		        	// there is no playlist.
		        	audioService.setPlaylist(playlist);
			        audioService.syncPlaylist();

		        	Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        	startIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		        	startIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
		        	startService(startIntent);
		        }
			} else if (id == R.id.pause) {
		        if (audioService != null) {
		        	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
                }
            } else if (id == R.id.stop) {
            	if (audioService != null) {
        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
                }
            } else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks; otherwise only the local
				// index moves and the rows are redrawn.
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingFromPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode().equals(Playlist.ShuffleMode.SEQUENTIAL)) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// announced by a toast.
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}
	
    private void showRefreshProgress() {
    	// Without the menu item, the request is remembered in progressPending and replayed by
    	// onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	} else {
    		progressPending = true;
    	}
    }
    
    private void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	// Clearing the flag also cancels any deferred spinner.
    	progressPending = false;
    }

	private void updatePlaybackUi() {
		
    	// Only a service playing this playlist drives the controls; otherwise they keep their
    	// current content.
    	if (audioService != null && isPlayingFromPlaylist()) {
    		// Restore UI state from the service.
			if (audioService.isActive()) {
				// The title is taken from the service only when titleText is null, which happens
				// after onStop or playTrackAt.
				if (titleText == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				// A position of -1 shows "0:00".
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeText != null) {
					// Removing before posting keeps at most one pending tick on the time text, so
					// a second call does not double the update rate.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			
			setPlayPauseVisible(audioService.isPlaying());
    	}
    }
	
	private void loadPlaylist(long maxAgeMilliseconds) {

		Intent startPlaylistIntent = new Intent(
				"com.selrinex.Radio94834.PlaylistManager.action.LOAD", null, this,
				Radio94834_PlaylistManager.class);
		// The manager decides from the maximum age whether the saved file is used.
		startPlaylistIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio94834_playlist.json");
		startPlaylistIntent.putExtra(
				"com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(startPlaylistIntent);
	}
	
	private void savePlaylist() {
		Intent startPlaylistIntent = new Intent(
				"com.selrinex.Radio94834.PlaylistManager.action.SAVE", null, this,
				Radio94834_PlaylistManager.class);

		startPlaylistIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio94834_playlist.json");
		// The intent carries only the file name, so the playlist is handed over through the
		// manager's static slot first.
		Radio94834_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(startPlaylistIntent);
	}

	private void setPlayPauseVisible(boolean isPlaying) {
		
		// Pause shows only when playing from this playlist; for example, a service playing another
		// playlist still gets the play button.
		boolean visible = isPlaying && isPlayingFromPlaylist();
		
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
	    	// Created once with empty text; later calls only change its text and show it again.
	    	if (toast == null) {
	    		toast = Toast.makeText(Radio94834.this, "", Toast.LENGTH_SHORT);
	    	}
	    	
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
		}
	}
	 
	private void setTimeText(String text) {
		// Looked up lazily, and skipped silently when the layout has no time view.
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);	
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text survives into the
		// saved state.
		statusText = title;
		
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private Runnable progressUpdater = new Runnable() {

		// Each tick copies the service position to the seek bar and time text, then reposts itself
		// after 1000 ms while the service is playing, so the loop ends on pause or stop.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// A -1 position is written to the seek bar unchanged, while the text shows
						// "0:00".
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar, the loop reposts on the time text instead, which is why
					// onStop removes callbacks from both views.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {			
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
		
	};
		
}
