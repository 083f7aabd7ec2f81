/*
 * Screen that lists the stations of one radio playlist and drives playback through a bound
 * AudioService, with play, pause and stop controls, a seek bar, a time label and a track title.
 * onCreate inflates the controls and either builds a fixed playlist from array resources or asks
 * Radio97393_PlaylistManager to load or expand one. onStart binds the service and registers
 * receivers, and the receivers turn service and playlist-manager broadcasts into UI updates and
 * playlist swaps. The playlist and audioService fields are shared by nearly every method, and
 * audioService is null until onServiceConnected runs, so each use is guarded. Track details are
 * fetched by an async task behind progress dialog 3 and then shown in dialog 2, with their fields
 * kept across recreation through the saved instance state.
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
 * Implementing OnClickListener lets the play, pause and stop buttons found in onCreate, and the
 * other controls handled in onClick, all send their clicks to this activity's onClick.
 */
public class Radio97393 extends SherlockListActivity 
	implements View.OnClickListener 
{			
	private static boolean sUnused = true;
	
	/**
	 * Static, so every instance of this activity shares one resolver, which onCreate queries with
	 * the "list" key when it sets up the action bar.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();
	
	/**
	 * Resolved only once per instance because onCreate checks for -1. The value also picks the app
	 * name used as the fallback text for sharing.
	 */
	int themeId = -1; // -1 until resolved in onCreate
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Assigned only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so
	 * any method may run while this is still null, and every use below checks it first.
	 */
	private AudioService audioService;
	
	/**
	 * The playlist this screen shows. It can be replaced by the service's own instance when the
	 * two match, or by the playlist manager's after a load or an expansion. isSamePlaylist against
	 * the service's playlist decides whether service broadcasts concern this screen.
	 */
	private Playlist playlist;
	/**
	 * Added to list positions in row clicks and in context menu handling to turn a row position
	 * into a playlist index.
	 */
	private int headerOffset;
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageView albumArtView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view was not found. It is
	 * saved in the instance state and compared with the no_track string to decide whether the
	 * title may be cleared.
	 */
	private String statusText;
	
	/**
	 * Created lazily by showToast and then reused, so quick repeated toggles replace the shown
	 * text instead of queueing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop, and guards unbindService
	 * in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind a second time while a connection is
	 * still pending. onStop resets it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
        // Steps run in a set order: the service reference is stored first because updatePlaybackUi
        // and isPlayingPlaylist read it, then the two playlists are reconciled, and only then does
        // any pending auto-play start, so it plays the playlist the service now holds.
        public final void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService)((ServiceBinder)service).getService();
            serviceBound = true;
            
            updatePlaybackUi();
            
      		// When the service was left paused on this playlist, the time label starts blinking
      		// again, because onStop stopped the blinker.
      		if (audioService != null && isPlayingPlaylist() && 
      			audioService.getState() == AudioService.PlaybackState.Paused)
      		{
      			if (blinker != null) {
            		blinker.start();
            	}
      		} 
      		
      		// Reconciliation runs only once both sides exist. If the playlist is still loading,
      		// bindPlaylistToList handles auto-play when the playlist arrives.
      		if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	// A null playlist and an empty one are both treated as the service having nothing
            	// to play.
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
            		// the service has a playlist, use it
            		if (playlist.matches(servicePlaylist)) {
            			playlist = servicePlaylist;
            			// syncPlaylist comes first, then auto-play is turned off so that merely
            			// handing over the playlist never starts sound.
            			audioService.syncPlaylist();
        				audioService.setAutoPlay(false);
        				
        				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        				if (adapter != null) {
        					adapter.setPlaylist(servicePlaylist);
        				}
            		}
            	} else {
            		// the service has no playlist (or an empty one) so give it ours 
            		audioService.setPlaylist(playlist);
            		audioService.syncPlaylist();
    				audioService.setAutoPlay(false);
            	}
            
        		// pendingAutoPlay is true only after a fresh launch. The first track plays when
        		// the service is stopped, or when it is paused on some other playlist. A pause on
        		// this same playlist is left alone. The flag is cleared so the check runs once.
        		if (pendingAutoPlay) {
        			boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
        			if (audioService.isStopped() ||
        				(audioService.isPaused() && !playlistMatchesService)) {
        				playTrackAt(0);
        			}
        			pendingAutoPlay = false;
        		}
            }
        }
		
        // Only the flag is cleared. The audioService reference stays until onDestroy, so guards
        // that test audioService alone still pass after a disconnect.
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };	    
	
	/**
	 * Set when cacheConnection connects. Download, delete, cancel and byte-reset actions in the
	 * context menu use it directly when present, and fall back to starting AudioCacheService with
	 * an intent otherwise.
	 */
	private AudioCacheService cacheService;
	
	private boolean cacheBound;
	
	private CacheLoadTask cacheObserver;
	
	/**
	 * Connection for the cache service. On connect it asks that service for this screen's cache
	 * data file, and on disconnect it drops the bound flag and the observer.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;
			
			cacheService.requestItem("Radio97393_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop. The null test in
	 * onStart means the receiver is registered at most once for each start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Handles the five service broadcasts registered in onStart: state, position, now-playing
	 * text, track change and error. Each one updates only the views of this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// playback started from another playlist never changes these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
				intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
				
				// A missing state extra, or a name that is not a PlaybackState constant, parses to
				// null and the broadcast is ignored.
				AudioService.PlaybackState playbackState = parsePlaybackState(stateName);
				if (playbackState == null) {
					return;
				}
				
				switch (playbackState) {
				// Stopped resets the seek bar and time to zero and shows the play button. The seek
				// bar is looked up again because onStop nulls the field.
				case Stopped:
					if (seekBar == null) {
	                	seekBar = (SeekBar)findViewById(R.id.seekbar);
	                }
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					
					// Stopping the blinker alone could leave the time label hidden halfway through
					// a blink, so it is made visible explicitly. The same pair of steps recurs for
					// Preparing and Playing.
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
                    
                    // The title is blanked on stop unless it already shows the no_track text,
                    // which stays as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
					
					break;
					
				// Preparing shows the service's now-playing text and the pause button right away,
				// and zeroes the progress because the new track has not started.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setTimeText("0:00");
					
					break;
					
				// updatePlaybackUi restarts the once-a-second seekUpdater and refreshes the time.
				// The buttons are set again with isPlaying forced to true.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);    
					
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					
					break;
					
				// Paused shows the play button and starts the blinker, which flips the time
				// label's visibility on each tick until another state stops it.
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinker != null) {
						blinker.start();
					}
					
					break;
				}
				
				// After any recognized state the list is redrawn, so rows reflect the new playback
				// state.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent. The time text is updated even when
				// no seek bar exists in the layout.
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
				// A null or empty now-playing text shows the no_track string. Non-empty text is
				// replaced by a blank title while the service is stopped, unless the title
				// currently reads no_track.
				String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					// empty Now Playing text shows the "no track" text
					nowPlayingText = getString(R.string.no_track);
				} else {
					// clear the text while the service is stopped
	                if (audioService != null && 
	                	audioService.getState() == AudioService.PlaybackState.Stopped &&
	                	statusText != null && 
	                	!statusText.equals(getString(R.string.no_track)))
	                {
	                	nowPlayingText = "";
	                }
				}
				
				setTrackTitle(nowPlayingText);
			} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				// Error broadcasts put their message in the title line. A missing message leaves
				// the title as it was.
				String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Registered and unregistered in onStart and onStop on the same pattern as
	 * audioServiceReceiver.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Reacts to the playlist manager's load, not-loaded, saved, expanded and error broadcasts by
	 * swapping in the manager's current playlist or by controlling the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist. It is true only when the service exists and either holds no
				// playlist or holds the same playlist. A service that is absent, or one playing a
				// different list, gives false.
				boolean playlistMatchesService = true;
    			if (audioService == null || 
    				audioService.getPlaylist() != null &&
    				!audioService.getPlaylist().isSamePlaylist(playlist)) {
    				playlistMatchesService = false;
    			}
    			
    			// Both modes are read before the swap because getShuffleMode reads the current
    			// playlist. The loaded playlist then inherits what the user had set.
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode(); // preserve mode
    			
    			Playlist newPlaylist = Radio97393_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.setRepeatMode(repeatMode);
    				playlist.setShuffleMode(shuffleMode);
    				// applyPlaylist carries the service's current track and state over before the
    				// list is rebound. The loaded playlist is then saved back through the playlist
    				// manager.
    				applyPlaylist(playlist);
    				
    				bindPlaylistToList(getListView());
    				
    				savePlaylist();
    				
    				// The playlist is handed to the service again only when the service was
    				// following the old playlist, so playback of an unrelated playlist is not
    				// displaced. A true flag implies audioService is not null.
    				if (playlistMatchesService) {
    					audioService.setPlaylist(playlist);
            			audioService.syncPlaylist();
    				}
    				
    				updatePlaybackUi();
    				
    				if (audioService != null && isPlayingPlaylist() && 
    					audioService.getState() == AudioService.PlaybackState.Paused)
    				{
    					if (blinker != null) {
                    		blinker.start();
                    	}
    				}
    			}
    			
			} else if ("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// no saved playlist; expand a new one
				requestPlaylistExpansion();
            	
            } else if ("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			// Same check as in the loaded branch, computed before the playlist changes.
    			boolean playlistMatchesService = true;
    			if (audioService == null || 
    				audioService.getPlaylist() != null &&
    				!audioService.getPlaylist().isSamePlaylist(playlist)) {
    				playlistMatchesService = false;
    			}
    			
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode(); // preserve mode
    			
    			// Unlike the loaded branch there is no save here, because requestPlaylistExpansion
    			// asks the manager to save after expanding.
    			Playlist newPlaylist = Radio97393_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.setRepeatMode(repeatMode);
    				playlist.setShuffleMode(shuffleMode);
    				applyPlaylist(playlist);
    				
    				bindPlaylistToList(getListView());
    				
    				if (playlistMatchesService) {
    					audioService.setPlaylist(playlist);
            			audioService.syncPlaylist();
    				}
    			}
    			
    			// The spinner is hidden even when the manager returned no playlist, so a failed
    			// expansion does not leave it running.
    			hideRefreshProgress();
    			
            } else if ("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// nothing to do
            	
            } else if ("com.selrinex.Radio97393.PlaylistManager.broadcast.ERROR".equals(action)) {
    			// An absent or unknown status name gives null and nothing happens. Only
    			// ERROR_EXPANDING stops the spinner, and every other error status leaves the UI as
    			// it is.
    			String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
    			
    			PlaylistStatus playlistStatus = null;
    			if (statusName != null) {
    				try {
    					playlistStatus = PlaylistStatus.valueOf(statusName);
    				} catch (IllegalArgumentException e) {
    					playlistStatus = null;
    				}
    			}
    			
    			if (playlistStatus != null) {
    				switch (playlistStatus) {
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
	
	/**
	 * Created and registered in onStart for the ringtone-set and ringtone-error broadcasts, and
	 * unregistered in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
    		} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
    			
    		}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97393 activity;
		
		public final void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Each tick flips the time label's visibility. Starting from blinkVisible false, the first
	 * tick hides the label and sets the flag true, the next shows it and sets it false, and so on.
	 * It runs while paused and is stopped, with the label forced visible, on other states and in
	 * onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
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
	
	/**
	 * Set true by onRetainNonConfigurationInstance and back to false in the next onPause, so it
	 * reads true only during a configuration-change teardown.
	 */
	private boolean configChanging;
	
	private boolean blinkVisible = false;

	/**
	 * Bound to the main thread, since the activity is built there. It is used to post the fallback
	 * dialog work out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reads the service position once a second and reposts itself only while the service reports
	 * playing, so pausing or stopping ends the loop on its own. A position of -1 shows as "0:00".
	 * It reposts on the seek bar when there is one, and otherwise on the time label.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction keeps the refresh item. It is null
	 * before the menu exists, which is why showRefreshProgress may have to defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the spinner was requested before the refresh item existed. onCreateOptionsMenu
	 * consumes it, and it is saved in the instance state so a rotation mid-refresh keeps the
	 * spinner.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

    /**
     * Restored from the saved bundle in onRestoreInstanceState and applied once in onResume, after
     * which it is cleared.
     */
    private Parcelable listState; // for onSaveInstanceState and onRestoreInstanceState
	
	/**
	 * True from the moment track details arrive until the info dialog is dismissed or cancelled.
	 * It is saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
    private View trackInfoView; // used during dialog creation while showingTrackInfo is true
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and re-applied when the
     * description is shown. A fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while details for this item are being fetched. Group 6 of the context menu sets it
     * before showDialog(3), and the fetch callbacks clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running details task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    
    private boolean pendingAutoPlay;
	/**
	 * Computed from the track-type and file arrays. It decides whether the playlist is loaded,
	 * saved and reloaded through the manager, or is the fixed playlist built from resources.
	 */
	private boolean playlistIsExpandable;
	
    /**
     * Each ringtone, notification and alarm flag controls both whether its context menu entry is
     * added and whether selecting it does anything. The ringtone entry also requires telephony.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled gates the share entry in the context menu, and shareMenuVisible gates the
     * share action in the action bar.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = false;
    
    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;
	
	/**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        // The stub is replaced with the radio controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
        	controls.setLayoutResource(R.layout.radio_controls);
        	controls.setInflatedId(View.NO_ID); 
        	View controlsView = controls.inflate();
        	// If inflation produced no view the stub is hidden. Otherwise the title text gets a
        	// fixed colour, and a parse failure keeps the layout's default colour.
        	if (controlsView == null) {
        		controls.setVisibility(View.GONE);
        	} else {
        		TextView titleTextView = (TextView)controlsView.findViewById(R.id.track_title);
        		if (titleTextView != null) {
        			try {
        				int titleTextColor = ColorParser.parse("#bebebe");
        				titleTextView.setTextColor(titleTextColor);
        			} catch (IllegalArgumentException e) {
        			}
        		} 
        	}
        }
	
		// Each button may be missing from the layout, so listeners are attached only to buttons
		// that exist. updatePlayPauseButtons looks the play and pause buttons up again later if
		// these fields are still null.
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
		
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	boolean hasTabs = false;
        	ThemeHelper.setupActionBar(actionBar, hasTabs, actionBarHelper.resolve(this, "list"));
        	ThemeHelper.applyTheme(this, actionBar, themeId);
        }
                 
		// restore the track info dialog state
        if (savedInstanceState != null) {
        	// Restores the track info state saved by onSaveInstanceState. Missing keys read as
        	// false, null or 0, which matches "no dialog".
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	// The saved title is shown again at once, before the service reconnects and sends
        	// fresh text.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	
        	startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        ListView list = getListView();
        registerForContextMenu(list);
        
        // auto-play on first launch
        pendingAutoPlay = savedInstanceState == null;
        
        // While the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist. On a fresh launch expandability is still computed
        // here so the refresh action appears.
        if (Radio97393_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97393_track_types, R.array.Radio97393_track_files);
				needRefreshAction = playlistIsExpandable;
			}
        	
        	if (Radio97393_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        } else {
        	// With the manager idle, an expandable playlist is loaded with a maximum age of
        	// 86,400,000 ms, which is 24 hours. When a track info dialog is open or being fetched,
        	// 0 is passed instead.
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97393_track_types, R.array.Radio97393_track_files);
    		if (playlistIsExpandable) {
    			needRefreshAction = true;
    			boolean avoidExpansion = showingTrackInfo || trackInfoItem != null;
    			loadPlaylist(avoidExpansion ? 0 : 86400000L);
    		} else {
    			// no playlist streams to load or expand
    			playlist = new Playlist.PlaylistBuilder(this).
    				setFolder("Radio97393/radio_playlist_464585_378700_97393").
    				setResources(this, R.array.Radio97393_track_files, R.array.Radio97393_track_titles, R.array.Radio97393_track_descriptions, R.array.Radio97393_track_types).
    				setLoadMode(Playlist.LoadMode.AUTOMATIC).
    				setShuffleMode(getShuffleMode()).
    				setRepeatMode(Playlist.RepeatMode.OFF).
    				setOwner(getClass().getName()).
    				build();
    			// Binding now fills the list right away and also handles auto-play if the service
    			// has already connected.
    			bindPlaylistToList(list);
    		}
        }
        
        // volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
	
	    ActivityHelper.init(this);
		
		// The rotation at creation time is kept in displayRotation.
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
        }
    }
    
    protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		// The play mode is re-read on every start so a preference change made elsewhere applies on
		// return.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// The START action is bound with BIND_AUTO_CREATE, which creates the service if it is not
		// running. The flag blocks a second bind while the first is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// All five service actions are listened for in the default category. Registration happens
		// only when onStop has nulled the field, so the receiver is never registered twice.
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
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.selrinex.Radio97393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.selrinex.Radio97393.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Refreshes the controls from whatever service reference is held. It does nothing while
		// that reference is null or the service is on another playlist.
		updatePlaybackUi();
	}
	
	protected void onRestart() {
		super.onRestart();
		
		// Only manager-backed playlists re-sync on restart. An EXPANDED status triggers a fresh
		// expansion, SAVED reloads the saved file with the 24-hour maximum age, and any other
		// status does nothing.
		if (playlistIsExpandable) {
        	LifecycleHelper.onRestart();
		
			PlaylistStatus status = Radio97393_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpansion(); 
			} else if (status == PlaylistStatus.SAVED) {
				// the playlist has been saved, so reload it
				loadPlaylist(86400000L);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		
		// The list scroll state saved before recreation is applied once and then cleared so later
		// resumes do not jump back.
		if (listState != null) {
		    getListView().onRestoreInstanceState(listState);
		    listState = null;
		}
				
		LifecycleHelper.onResume(this);
	}

	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Saves the list scroll, player state and current track to preferences on every pause.
		// bindPlaylistToList reads the scroll values back.
		savePlaybackPosition();
		
		configChanging = false;
	}
	
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
	
	protected void onStop() {
		super.onStop();
			
		// The playlist is saved on stop unless the manager is already saving or expanding, which
		// would otherwise give it a second request at the same time.
		if (playlistIsExpandable && !Radio97393_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling the cache task makes its loop exit at the next isCancelled check, and
		// onPostExecute then skips the adapter refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
    		unbindService(serviceConnection);
    		serviceBound = false;
			serviceBindRequested = false;
        }
		
		// All three receivers are unregistered and nulled, which lets onStart register fresh ones.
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
		
		// clear View references not saved by onSaveInstanceState or persisted elsewhere
		trackTitleView = null;
		seekBar = null;
		
		// The blinker and seekUpdater are started again by onServiceConnected and
		// updatePlaybackUi after the next onStart.
		if (blinker != null) {
			blinker.stop();
		}
		// The time label is left visible and its pending seekUpdater post is removed, so no
		// updates run while stopped.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(seekUpdater);
		}
		
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		AudioService service = audioService;
		
		// A pending details fetch is cancelled so its callback does not run after destruction.
		if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
		
        trackInfoItem = null;
        
        audioService = null;
        
        // Drawables are detached from the album art view before the reference is dropped.
        if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
        }
    }
    
    public Object onRetainNonConfigurationInstance() {
    	// Marks a configuration change. It stays true until the next onPause.
    	configChanging = true;
    	return super.onRetainNonConfigurationInstance();
    }
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The list state is both kept in the field and written to the bundle under "listState",
		// which onRestoreInstanceState reads back.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
        if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem); 
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo); 
        // The scroll offset is read only while the info dialog is showing and has a scroll view.
        // Otherwise the key is not written, and onCreate then reads the default of 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady); 
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction); 
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable); 
        savedInstanceState.putString("StatusText", statusText);
    }
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
	    super.onRestoreInstanceState(savedInstanceState); 
	   
	    listState = savedInstanceState.getParcelable("listState");
	}   
    
	/**
	 * Builds an empty playlist with the same folder and modes, but no resource arrays, and hands
	 * it to the manager as its current playlist. The manager gets the resource ids it needs to
	 * fill and save it, and the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void requestPlaylistExpansion() {
		// start the playlist manager to expand the playlist
		Intent serviceIntent = new Intent("com.selrinex.Radio97393.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Radio97393_PlaylistManager.class);
		
		Playlist playlist = new Playlist.PlaylistBuilder(this).
			setFolder("Radio97393/radio_playlist_464585_378700_97393").
			setLoadMode(Playlist.LoadMode.AUTOMATIC).
			setShuffleMode(getShuffleMode()).
			setRepeatMode(Playlist.RepeatMode.OFF).
			setOwner(getClass().getName()).
			build();
		if (playlist != null) {
			Radio97393_PlaylistManager.setCurrentPlaylist(playlist);
			
			// pass resource IDs so the playlist manager can read the track types and file names and save the playlist
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97393_track_files);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97393_track_titles);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97393_track_descriptions);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97393_track_types);
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97393_playlist.json");
			serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			
			// The spinner runs until the expanded or error broadcast hides it. If the menu does
			// not exist yet, the request is deferred.
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// still allow playing the static list
			bindPlaylistToList(getListView());
		}
	}
	
	/**
	 * The adapter is created on first use and afterwards only pointed at the new playlist. The
	 * scroll position saved by savePlaybackPosition is restored, and pending auto-play runs here
	 * when the service connected before the playlist arrived.
	 */
	private void bindPlaylistToList(ListView list) {
        if (list != null) {
        	if (getListAdapter() == null) {
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97393));
        	} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
        	
        	SharedPreferences settings = getPreferences(MODE_PRIVATE);
        	
        	if (settings != null) {
        		// listIndex and listTop are saved in onPause
        		int index = settings.getInt("listIndex", 0);
        		int top = settings.getInt("listTop", 0);
        		getListView().setSelectionFromTop(index, top);
        	}
        	
        	// Same rule as in onServiceConnected: play the first track when the service is
        	// stopped, or paused on another playlist. The flag is cleared so only one of the two
        	// paths starts playback.
        	if (pendingAutoPlay && playlist != null && audioService != null) {
            	boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
        		
        		if (audioService.isStopped() ||
        			(audioService.isPaused() && !playlistMatchesService)) {
        			playTrackAt(0);
        		}
        		pendingAutoPlay = false;
            }
		}
	}
	
	private boolean isPlayingPlaylist() {
		// True only when the service exists and its playlist is the same playlist as this
		// screen's. Broadcast handling and the pause button depend on this.
		return audioService != null && playlist  != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Null and unknown names both give null, so callers need one check for both cases.
	 */
	private static AudioService.PlaybackState parsePlaybackState(String stateName) {
		if (stateName == null) {
			return null;
		}
		try {
			return AudioService.PlaybackState.valueOf(stateName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Sets the current index on the playlist first, hands the playlist to the service with
	 * auto-play off, then starts the play action with the index as TRACK_INDEX. If the adapter has
	 * no item at that position, nothing is sent to the service.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem track = (AudioItem)getListAdapter().getItem(position);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				
				// Nulling the title view makes updatePlaybackUi reload the title from the service.
				trackTitleView = null;
				
				// If the connection was lost, the same play intent is used to bind again, and
				// onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Negative indexes are skipped, which can happen only when headerOffset is negative.
		int i = position + headerOffset;
		
		if (i >= 0) {
			playTrackAt(i);
		}

	    super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * The repeat mode goes to the service, the playlist and the "REPEAT_MODE" preference, which
	 * getRepeatMode reads back. commit writes synchronously. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The shuffle mode goes to the playlist, the service's playlist and the "PLAYLIST_MODE"
	 * preference. getShuffleMode reads the playlist or the service, not this preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(shuffleMode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The mode is read from the playlist, then from the service, and defaults to SEQUENTIAL.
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
	
	/**
	 * Reads the REPEAT_MODE saved by setRepeatMode, defaulting to OFF. The repeat toggle in onClick
	 * starts its cycle from this value.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Stored values come from RepeatMode.name() in setRepeatMode, so valueOf finds a constant.
		// Any other stored string would throw IllegalArgumentException.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	/**
	 * Saves the first visible row and its pixel offset. For example, when row 5 is first with its
	 * top 12 px above the list, listIndex is 5 and listTop is -12, and bindPlaylistToList restores
	 * that view with setSelectionFromTop(5, -12).
	 */
	private void savePlaybackPosition() {
        int top = 0;
        int index = getListView().getFirstVisiblePosition();
        
        View firstVisibleRow = getListView().getChildAt(0);
        if (firstVisibleRow != null) {
        	top = firstVisibleRow.getTop();
        }
        
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putInt("listIndex", index);
        		editor.putInt("listTop", top);
        		// The player state and current track are also stored when a playlist exists.
        		if (playlist != null) {
        			editor.putString("playerState", playlist.getPlayerState().name());
        			editor.putInt("currentTrack", playlist.getCurrentIndex());
        		}
        		editor.commit();
        	}
        }
    }
  
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action appears only when shareMenuVisible is set. Its intent is built at menu
		// creation, so it reflects what was playing at that moment.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is set. A spinner that was
		// requested before the menu existed is shown now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		// The current-track action always shows the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	
            result = true;
            break;
        // The repeat choices apply only when a playlist exists. Without one, result stays false
        // and the item falls through to the handlers below.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
        	}
        	break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
			break;
        case R.id.share:
            Intent shareIntent = buildShareIntent();
            
            startActivity(shareIntent);
            
            result = true;
            break;
        // The refresh action saves the list position first, then requests a fresh expansion.
        case R.id.refresh:
      	    // save the list position before refreshing the playlist
        	savePlaybackPosition();
        	
        	requestPlaylistExpansion();
        	
        	result = true; 
            break;
        case R.id.stop:
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
		default:
			break;
		}
		
		// Short-circuits: an item handled above never reaches the theme helper, and the theme
		// helper's items never reach super.
		return result || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, view, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    
	    // The menu item id is set to the raw row position. onContextItemSelected adds headerOffset
	    // again to get the playlist index.
	    int index = info.position + headerOffset;
	    
	    // An invalid index gives a menu with no items. Group 6 is the track info entry, groups 1
	    // to 3 set the item as a ringtone, notification or alarm sound, and group 4 shares it.
	    if (playlist != null && playlist.isValidIndex(index)) {
	    	AudioItem item = playlist.getItem(index);
	    	if (item != null) {
	    		menu.setHeaderTitle(item.getTitle());
	    		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
            
	    	if (ringtoneMenuEnabled && hasTelephony()) {
	    		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    	}
            
	    	if (notificationMenuEnabled) {
	    		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	}
            
	    	if (alarmMenuEnabled) {
	    		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
            
	    	if (shareMenuEnabled) {
	    		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
	    }
	}
	
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean result;
		
		// An id of -1 is passed to super. Otherwise the group selects the action and the id gives
		// the row.
		if (itemId != -1) {
			int index = headerOffset + itemId;
			
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = formatListeningTo(selectedItem);
							// A title-based text of zero length falls back to the listening_to
							// text with the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Group 6 stores the item and opens progress dialog 3. The fetch itself starts in
			// onPrepareDialog, which reads trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a cacheable, non-live item, with autoplay true and false
			// respectively. The bound cache service is called directly when present, and otherwise
			// the service is started with an intent carrying the same flag.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(selectedItem.getUri(), false, true);
						} else {
							Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
							serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadItem(selectedItem.getUri(), false, false);
						} else {
							Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
							serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancel needs the bound cache service, because there is no intent fallback for it.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				playTrackAt(index);
				break;
			case 15:
				playTrackAt(index);
				break;
			// Pause and stop apply only when the row is the current track of the playlist the
			// service is playing. Otherwise nothing is sent.
			case 16:
				if (audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resetting clears the service position only for the current track of the shared
			// playlist, and zeroes the cached byte count whenever the cache service is bound. The
			// list is redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean removed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(index), 0);
						}
						removed = true;
					} else if (cacheService != null) {
						cacheService.setBytes(playlist.getUri(index), 0);
						removed = true;
					} else {
						removed = false;
					}
					
					if (removed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete uses the bound cache service, or starts it with a DELETE intent when it is
			// not bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.getUri());
						} else {
							Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.selrinex.extra.FROM_URI", selectedItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			// Groups not listed here go to super, bypassing the result assignment below.
			default:
				return super.onContextItemSelected(item);
			}
			
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(Radio97393.this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a later save does not restore
                    // a dialog the user closed.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                	public void onCancel(DialogInterface dialog) {
			        	showingTrackInfo = false;
                	}
                }).
                create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and clears the pending item, so no
			// callback opens the info dialog afterwards. removeDialog discards the dialog rather
			// than keeping it for reuse.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
                    	trackInfoTask = null;
                    	trackInfoItem = null;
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
		
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each detail section has a heading, a divider and a text view. All three are shown when
		// the value is non-empty and hidden with GONE otherwise, so empty fields leave no gap.
		// Only the title falls back to a fixed string.
		if (id == 2) { // Track Info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleView != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				titleView.setText(trackInfoTitle);
        			} else {
        				titleView.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistView != null) {
        				artistView.setText(trackInfoArtist);
        				artistView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (artistHeading != null) {
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null) {
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistView != null) {
        				artistView.setVisibility(View.GONE);
        			}
        		}
        		
        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);
        		TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.VISIBLE);
        			}
        			if (albumView != null) {
        				albumView.setText(trackInfoAlbum);
        				albumView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (albumHeading != null) {
        				albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null) {
        				albumLine.setVisibility(View.GONE);
        			}
        			if (albumView != null) {
        				albumView.setVisibility(View.GONE);
        			}
        		}
        		
        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);
        		TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.VISIBLE);
        			}
        			if (yearView != null) {
        				yearView.setText(trackInfoYear);
        				yearView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (yearHeading != null) {
        				yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null) {
        				yearLine.setVisibility(View.GONE);
        			}
        			if (yearView != null) {
        				yearView.setVisibility(View.GONE);
        			}
        		}
        		
        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        		TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastView != null) {
        				shoutcastView.setText(trackInfoShoutcast);
        				shoutcastView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (shoutcastHeading != null) {
        				shoutcastHeading.setVisibility(View.GONE);
        			}
        			if (shoutcastLine != null) {
        				shoutcastLine.setVisibility(View.GONE);
        			}
        			if (shoutcastView != null) {
        				shoutcastView.setVisibility(View.GONE);
        			}
        		}
        		
        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        		TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (descriptionHeading != null) {
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null) {
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (descriptionView != null) {
        				descriptionView.setText(trackInfoDescription);
        				descriptionView.setVisibility(View.VISIBLE);
        				// The scroll is posted so it runs after the dialog has been laid out, when
        				// the scroll view has a height to scroll within.
        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        				if (scrollView != null) {
        					// restore the saved scroll position once laid out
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
        			if (descriptionView != null) {
        				descriptionView.setVisibility(View.GONE);
        			}
        		}
			}
		} else if (id == 3) { // Get Track Info dialog
			// Runs each time dialog 3 is prepared and starts the fetch for trackInfoItem. Live
			// streams use MetadataTask on the stream URI. Other items use AssetInfoTask for assets
			// and RemoteTrackInfoTask otherwise. Every path ends by closing dialog 3 and showing
			// dialog 2.
			final AudioItem adapterItem = trackInfoItem;
			
			if (adapterItem != null) {
				if (adapterItem.getType().isLiveStream()) {
					trackInfoItem = adapterItem;
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						@Override
						public final void onMetadata(ShoutcastInfo result) {
							removeDialog(3);
							trackInfoItem = null;
							// The result is compared with ShoutcastInfo.empty() by reference. A
							// null or empty result shows the station title alone and a blank
							// station section.
							if (result != null && result != ShoutcastInfo.empty()) {
								String lineSeparator = System.getProperty("line.separator");
								// When a song title is present it goes under the station name
								// after two line separators, so the dialog title reads as station,
								// blank line, song.
								if (result.getSongTitle().length() > 0) {
									trackInfoTitle = adapterItem.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
								} else {
									trackInfoTitle = adapterItem.getTitle();
								}
								// The station section is five lines: online or offline from the
								// status value (any non-zero status counts as online), then
								// current and unique listeners, peak, maximum and bitrate.
								trackInfoShoutcast = 
									(result.getStatus() != 0 ? getString(R.string.metadata_status_online) : 
										getString(R.string.metadata_status_offline)) + 
									lineSeparator + 
									getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()) + 
									lineSeparator + 
					        		getString(R.string.metadata_peak_listeners, result.getPeakListeners()) + 
					        		lineSeparator + 
					        		getString(R.string.metadata_max_listeners, result.getMaxListeners()) + 
					        		lineSeparator + 
					        		getString(R.string.metadata_bitrate, result.getBitrate());
							} else {
								trackInfoTitle = adapterItem.getTitle();
								trackInfoShoutcast = "";
							}
							// Stream metadata has no artist, album or year, so those sections are
							// blanked and hidden in the dialog.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = adapterItem.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}   
					};
					MetadataTask metadataTask = new MetadataTask(listener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[] { adapterItem.getUri() });
				} else {
					trackInfoItem = adapterItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							trackInfoItem = null;
							trackInfoTitle = adapterItem.getTitle();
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
							trackInfoDescription = adapterItem.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}   
					};
					
					// Asset files are opened from the playlist folder joined with the item's URI.
					// For a folder "F" and URI "a.mp3", the path is "F/a.mp3". An empty or null
					// folder leaves the URI unchanged.
					if (adapterItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String filename = adapterItem.getUri();
							String destDir = playlist != null ? playlist.getFolder() : "Radio97393/radio_playlist_464585_378700_97393";
							
							if (destDir != null && !"".equals(destDir)) {
								filename = destDir + "/" + filename; 
							}
							
							AssetFileDescriptor afd = this.getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

					        if (handler != null) {
					            final AudioItem fallbackItem = adapterItem;
					        	handler.post(new Runnable() {
					        		public final void run() {
										removeDialog(3);
										trackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = fallbackItem.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = fallbackItem.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
								    }
								});
					        }
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { adapterItem.getUri() });
					}
				}
			} else {
				// With no pending item the progress dialog is closed and a toast is shown, also
				// posted out of the prepare call.
				if (handler != null) {
		        	handler.post(new Runnable() {
		        		public final void run() {
							removeDialog(3);
							Toast.makeText(Radio97393.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					    }
					});
		        }
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes telephony unless the manager exists and reports PHONE_TYPE_NONE. A missing manager
	 * therefore counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        	result = false;
        }
        
        return result;
	}
	
	/**
	 * Requires mounted external storage and a valid playlist index. Live streams are refused. The
	 * ringtone type also needs telephony, while notification and alarm sounds do not. The work is
	 * passed to SetRingtoneService with the item, the folder and the type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState(); 
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	AudioItem item = null;
        	
        	if (playlist != null) {
        		if (playlist.isValidIndex(position)) {
            		item = playlist.getItem(position);
            	}
        		
        		if (item != null) {
        			if (item.getType().isLiveStream()) {
        				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        			} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) { // not Wi-Fi only
            			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        				serviceIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
        				serviceIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        				serviceIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        				startService(serviceIntent);
        			} else {
        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
        	// external storage not ready
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Maps the three RingtoneManager types to display names used in messages. Any other type
	 * throws, and the callers here pass only those three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = "";
		
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}
	
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Background reconcile of cache records with the playlist and the player. It clears the saved
     * flag for complete entries whose file is gone, starts auto-downloads for queued items, resets
     * stale PLAYING or STREAMING states to STOPPED, and sets the current track's state from the
     * service. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Long, Boolean> {
	    Radio97393 owner;
	    
        protected final Boolean doInBackground(Object... params) {
			boolean updated = false;
			
            if (owner.playlist != null && owner.cacheService != null) {
            	final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            	final boolean autoDownload = CacheSettings.isAutoDownload();
        		AudioItem currentlyPlayingTrack = null;

        		if (owner.audioService != null) {
        			// When the service plays another playlist, an empty item stands in for the
        			// current track, so no row is treated as playing.
        			final boolean playlistMatchesService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        			if (playlistMatchesService) {
        				currentlyPlayingTrack = owner.audioService.getCurrentItem();
        			} else {
        				currentlyPlayingTrack = AudioItem.empty();
        			}
        			
        			// The loop checks isCancelled on every item, so cancelling from onStop stops
        			// the walk early.
        			for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
            			AudioItem item = owner.playlist.getItem(i);
	        			if (item != null) {
	        				final String uriStr = item.getUri();
	        				boolean isCurrentTrack = item.isSameAs(currentlyPlayingTrack);
	        				boolean isCached = owner.cacheService.hasItem(uriStr);

        					if (isCached) {
        						CacheItem cacheItem = owner.cacheService.getItem(uriStr);
        						
	        					if (cacheItem.isComplete()) {
	        						// With caching disabled, fileExists is false, so every
	        						// complete entry is marked unsaved. With caching enabled, only
	        						// entries whose file is missing from disk are marked.
	        						boolean fileExists = cacheEnabled && 
	        							owner.cacheService != null && 
	        							uriStr != null && 
	        							uriStr.length() > 0 && 
	        							(new File(owner.cacheService.getFilePath(uriStr))).exists();
	        						if (!fileExists) {
	        							owner.cacheService.setSaved(uriStr, false);
	        							updated = true;
	        						}
	        					}
	        					
	        					CacheItem.CacheState cacheState = cacheItem.getState();
        						if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
        							if (item.isCacheable() && !item.getType().isLiveStream()) {
        								owner.cacheService.downloadItem(item.getUri(), false, false);
        							}
        						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
        							// A row left in PLAYING or STREAMING is reset to STOPPED
        							// unless it is the current track of the playlist the service
        							// plays.
        							if (!playlistMatchesService || !isCurrentTrack) {
        								owner.cacheService.setState(uriStr, CacheItem.CacheState.STOPPED);
        								updated = true;
        							}
        						}
        					}
        					
	        				// The current track's state is derived from the service: STREAMING or
	        				// PLAYING while it plays, and PAUSED while it is paused. A stopped
	        				// service leaves the state as it is.
	        				if (playlistMatchesService && isCurrentTrack) {
        						if (owner.audioService.isPlaying()) {
        							if (owner.audioService.isStreaming()) {
        								owner.cacheService.setState(uriStr, CacheItem.CacheState.STREAMING);
            							updated = true;
        							} else {
            							owner.cacheService.setState(uriStr, CacheItem.CacheState.PLAYING);
            							updated = true;
        							}
        						} else if (owner.audioService.isPaused()) {
	    							owner.cacheService.setState(uriStr, CacheItem.CacheState.PAUSED);
	    							updated = true;
	    						}
        					}
	        			}
            		}
        		} else {
        			// Without a service, only the file-existence check runs, and playback states
        			// are left untouched.
        			for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
        				AudioItem item = owner.playlist.getItem(i);
        				if (item != null) {
        					final String uriStr = item.getUri();

        					boolean isCached = owner.cacheService.hasItem(uriStr);
        					if (isCached) {
        						CacheItem cacheItem = owner.cacheService.getItem(uriStr);
        						
	        					if (cacheItem.isComplete()) {
	        						boolean fileExists = cacheEnabled && 
		        							owner.cacheService != null && 
		        							uriStr != null && 
		        							uriStr.length() > 0 && 
		        							(new File(owner.cacheService.getFilePath(uriStr))).exists();
	        						if (!fileExists) {
	        							owner.cacheService.setSaved(uriStr, false);
	        							updated = true;
	        						}
	        					}
        					}
        				}
        			}
        		}
            }
            
            return new Boolean(updated);
        }
        
        protected void onCancelled() {
        }
        
		protected final void onPostExecute(Boolean updated) {
			// The list is redrawn only for a task that was not cancelled and that changed
			// something.
			if (!isCancelled() && updated) {
				BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
    }
    
	/**
	 * Text is chosen in order. An active service gives its now-playing text followed by the item's
	 * shareable URI. Otherwise the playlist's current item, formatted by formatListeningTo, is
	 * used when an index is set. Empty text falls back to the app name. For now-playing "X" with
	 * shareable URI "u", the text is listening_to("X") followed by a space and "u".
	 */
	private Intent buildShareIntent() {
		String text = "";
        
        if (audioService != null && audioService.isActive()) {
        	String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
            	text = getString(R.string.listening_to, nowPlayingText);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
            	if (item.hasShareableUri()) {
            		if (text.length() > 0) {
                		text += " ";
                	}
            		
            		text += item.getUri();
            	}
            }
        } else if (playlist != null) {
        	int index = playlist.getCurrentIndex();
        	if (index != -1) {
            	AudioItem item = playlist.getCurrentItem();
            	text = formatListeningTo(item);
            }
        }
        
        if (text.length() == 0) {
        	String appName = ThemeHelper.getAppName(this, themeId);
			text = getString(R.string.listening_to, appName);
        }
        
        Intent result = new Intent(Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(Intent.EXTRA_TEXT, text);
        return result;
	}
	
	/**
	 * Builds the title, then the non-empty artist, album and year in parentheses joined by ", ",
	 * then the shareable URI. For example, title "Song", artist "A", no album and year "Y" give
	 * "Song (A, Y)". Without a title, only the URI is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String formatListeningTo(AudioItem item) {
		String text = "";
        
        if (item != null) {
        	String trackTitle = item.getTitle();
        	if (trackTitle != null && trackTitle.length() > 0) {
        		String artist = item.getArtist();
        		String album = item.getAlbum();
        		String year = item.getYear();
        		
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		
        		text = trackTitle;
        		
        		if (hasArtist || hasAlbum || hasYear) {
	        		text += " (";
	        		if (hasArtist) {
	        			text += artist;
	        			if (hasAlbum) {
	        				text += ", " + album;
	        			}
	        			if (hasYear) {
	        				text += ", " + year;
	        			}
	        		} else if (hasAlbum) {
	        			text += album;
	        			if (hasYear) {
	        				text += ", " + year;
	        			}
	        		} else if (hasYear) {
	        			text += year;
	        		}
	        		text += ")";
        		}
        		
        		if (item.hasShareableUri()) {
            		if (text.length() > 0) {
                		text += " ";
                	}
            		
            		text += item.getUri();
            	}
        	} else {
        		String uri = item.getUri();
        		if (uri != null && uri.length() > 0) {
        			text = item.getUri();
        		}
        	}
        	
        }
        
        return getString(R.string.listening_to, text);
	}
	
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			// Play hands the playlist to the service and starts the play action at the current
			// index, or index 0 when there is no playlist, with the same player type as the bind
			// intent.
			if (id == R.id.play) {
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	    			audioService.syncPlaylist();
	    			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
	    			startService(serviceIntent);
	            }
			} else if (id == R.id.pause) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
			} else if (id == R.id.stop) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// only the local index moves and the list is redrawn, so the change takes effect
				// at the next play.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
		        // Shuffle toggles between two states. The repeat box cycles through OFF, then
		        // ONE_TRACK, then ALL_TRACKS and back to OFF, starting from the saved preference,
		        // with a toast for each step.
		        Playlist.ShuffleMode m = getShuffleMode();
		        if (m == Playlist.ShuffleMode.SEQUENTIAL) {
		        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		        } else {
		        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		        }
			} else if (id == R.id.indicator_repeat_box) {
			    Playlist.RepeatMode m = getRepeatMode();
			    switch (m) {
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
	 * If the menu does not exist yet, the request is remembered in startProgressWhenActionReady
	 * and onCreateOptionsMenu applies it.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}
	
	/**
	 * The deferred flag is cleared too, so a spinner requested earlier does not appear when the
	 * menu is created later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		startProgressWhenActionReady = false;
	}
	
	/**
	 * Acts only while the service plays this playlist. The title is reloaded only when
	 * trackTitleView is null, which is the case after onStop, after playTrackAt or before the
	 * first lookup. Removing seekUpdater before posting it keeps at most one pending update on the
	 * label.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
        	if (audioService.isActive()) {
            	if (trackTitleView == null) {
            		setTrackTitle(audioService.getNowPlayingText());
            	}
            	
            	int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                	setTimeText(TimeFormatter.format(currentPosition));
                } else {
                	setTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                	if (timeCurrentView != null) {
                		timeCurrentView.removeCallbacks(seekUpdater);
                		timeCurrentView.postDelayed(seekUpdater, 1000L);
                	}
                }
        	} else {
        		setTimeText("0:00");
        	}
        
        	updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
	/**
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * PLAYLIST_NOT_LOADED leads to an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.selrinex.Radio97393.PlaylistManager.action.LOAD", null, 
			this, Radio97393_PlaylistManager.class);
		serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97393_playlist.json");
		serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.selrinex.Radio97393.PlaylistManager.action.SAVE", null, this, Radio97393_PlaylistManager.class);
		serviceIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97393_playlist.json");
		// The playlist is handed over as the manager's current playlist before the service starts,
		// and that handed-over playlist is the one written to the file.
		Radio97393_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	// carries the service's current track and state over to the new playlist, then hands it to the service
	private void applyPlaylist(Playlist newPlaylist) {
		// receivers assign the playlist field before calling this, so the isEqualTo check asks
		// whether the service already holds the new playlist. A service on an unrelated playlist
		// is left untouched. Otherwise the current index is kept when the service's own index
		// still points at its current item, and is otherwise looked up by item, then by URI. For
		// example, if the service's item at index 4 is no longer its current item and that item
		// sits at 6 in the new list, the index becomes 6.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			
			if (serviceCurrentPlaylist != null) {
				Playlist.resetSeed();
				
				if (!serviceCurrentPlaylist.isEqualTo(playlist)) {
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = serviceCurrentPlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.areSame(serviceCurrentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Carries the service's playback state over whenever the service had a playlist,
				// including when the index mapping was skipped.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only while playing and while the
		// service plays this playlist.
		boolean showPause = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message) {
		// An empty or null message shows nothing. Otherwise the single reused toast gets the new
		// text.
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
	
	private void setTimeText(String time) {
		// The time label is looked up lazily, so a missing view is looked up again on later calls
		// and text is ignored until it exists.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view cannot be found, so the text is still
		// saved and restored across recreation.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
}
