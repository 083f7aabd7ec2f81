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

public class Radio97435 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean releaseBuild = true;
	
	/**
	 * THEME
	 */
	private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();
	/**
	 * -1 means the theme index is not yet resolved; onCreate fills it from ThemeHelper only while
	 * it is still -1, and it is later used for action bar theming and for the app name in share
	 * text.
	 */
	int themeIndex = -1;
	
	/**
	 * CACHE METHOD
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheServiceConnection when the cache service connects and cleared when it
	 * disconnects.
	 */
	private boolean cacheServiceBound;

	/**
	 * CACHING
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * SETTINGS
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * TOAST
	 */
	private Toast toast = null;
	
	/**
	 * AUDIO SERVICE METHOD
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects; bindRequested blocks a second bindService while one is pending, since onStart
	 * binds only when both are false and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
	 * it and sets it back to null. The same pattern holds for playlistReceiver and
	 * setRingtoneReceiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * CACHING
	 */
	private CacheLoadTask cacheLoader;
	/**
	 * Receives the load, expand, save and error broadcasts of the playlist manager; it is
	 * registered in onStart and removed in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * SETUP/TRACK SELECTION
	 */
	private Parcelable listState;
	/**
	 * True only when onCreate received no saved state. updateListAdapter or onServiceConnected
	 * clears it, whichever first sees both a playlist and a bound service, so auto-play is tried
	 * at most once per fresh launch.
	 */
	private boolean initialLaunch;
	/**
	 * Added to list row positions to turn them into playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int listOffset;

	/**
	 * PLAYLIST
	 */
	private Playlist playlist;
	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) rather than
	 * being built in place; it is saved across recreation and controls the save in onStop and the
	 * reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * ACTIVITY STATE
	 */
	private boolean retainingConfig;

	
	/**
	 * ACTION BAR
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu honours it once the item is found, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * SET AS RINGTONE
	 */
	private boolean ringtoneEnabled = false;
	/**
	 * These flags default to false and gate both the context menu entries and the matching
	 * handlers in onContextItemSelected, so with them off no notification or alarm sound entry
	 * appears.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * SHARE TRACKS
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the action bar; the context menu
	 * share entry depends on shareEnabled instead.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * TRACK INFO
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The inflated content of the track info dialog (id 2); onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; it is non-null from the context menu choice until a fetch
	 * listener or cancel clears it, and it is saved under "GettingTrackInfo" so the fetch can
	 * restart after recreation.
	 */
	AudioItem trackItem;
	/**
	 * True while the info dialog is meant to be shown; the OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * UI
	 */
	private ImageView albumArtView;	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * The visibility the blinker applies on its next tick. It starts false, so the first tick
	 * hides the time and the second shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * The last text given to setTrackTitle, kept even when no title view exists; it is saved and
	 * restored so the title survives recreation, and the receivers compare it to the no_track
	 * string.
	 */
	private String statusText;
	private TextView trackTitleView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view; it is saved only while the dialog is
	 * showing and is reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * HANDLERS
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so the time flashes.
	 * It is started when playback pauses and stopped, with the label forced visible, on stop,
	 * prepare, play and onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipping after applying makes the next tick show the opposite state; with no
				// time view the tick changes nothing.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * FOR WATCHING THE CURRENT PLAYBACK POSITION FOR DISPLAY
	 */
	private Runnable progressUpdater = new Runnable() {
		// Polls the service position once a second. With a seek bar it moves the bar and the label
		// and reposts on the bar; otherwise it updates only the label and reposts on the label. A
		// position of -1 is shown as 0:00.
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
					// Reposts only while the service reports playing, so the chain ends on its own
					// at pause or stop; refreshPlaybackUi starts it again when playback resumes.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
	                int position = audioService.getPosition();
	                if (position != -1) {
	                    setTimeText(TimeFormatter.format(position));
	                } else {
	                	setTimeText("0:00");
	                }
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * DISPLAY ROTATION AT CREATION
	 */
	private int displayRotation = -1;

	/**
	 * Turns audio service broadcasts into UI updates. Every broadcast is ignored while the service
	 * plays a different playlist, so controls for this station never show another playlist's
	 * state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
	    			// The state extra has to name a PlaybackState constant, because Enum.valueOf
	    			// throws for any other name.
	    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	    			switch (state) {
	    			case Stopped:
		        		// Stopped resets the bar and time to zero, shows the play button and stops
		        		// blinking with the time left visible.
		        		if (seekBar == null)
		        			seekBar = (SeekBar)findViewById(R.id.seekbar);
		        		if (seekBar != null)
		        			seekBar.setProgress(0);
		        		setTimeText("0:00");
			    		updatePlayPauseButtons(false);
		    			if (blinker != null) {
		    				if (timeCurrentView != null) {
		    					blinker.stop();
		                		timeCurrentView.setVisibility(View.VISIBLE);
		    				}
		    			}
		    			// The title is blanked only when it shows something other than no_track,
		    			// so a "no track" message stays on screen after a stop.
		    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    				setTrackTitle("");
		    			break;
	    			// Preparing shows the service's now-playing text and the pause button at once,
	    			// and resets the position to 0:00 before any progress arrives.
	    			case Preparing:
	    				if (audioService != null)
	    					setTrackTitle(audioService.getNowPlayingText());
	    				updatePlayPauseButtons(true);
		    			if (blinker != null) {
		    				if (timeCurrentView != null) {
		    					blinker.stop();
		                		timeCurrentView.setVisibility(View.VISIBLE);
		    				}
		    			}
		    			if (seekBar != null)
		    				seekBar.setProgress(0);
			    		setTimeText("0:00");
		    			break;
	    			case Paused:
			    		updatePlayPauseButtons(false);
		    			// Blink the current time while paused
		    			if (blinker != null)
		    				blinker.start();
		    			break;
	    			// Playing calls refreshPlaybackUi, which refreshes title and time and restarts
	    			// the once-a-second updater.
	    			case Playing:
	    				refreshPlaybackUi();
			    		updatePlayPauseButtons(true);
		    			if (blinker != null) {
		    				if (timeCurrentView != null) {
		    					blinker.stop();
		                		timeCurrentView.setVisibility(View.VISIBLE);
		    				}
		    			}
		    			break;
	    			}
	    			// The list is redrawn after every state change so rows that depend on playback
	    			// state match the service.
	    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    			if (adapter != null)
	    				adapter.notifyDataSetChanged();
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar is looked up again if onStop cleared it; the position defaults
					// to 0 when the extra is missing.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) {
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
		    		} else {
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
		    			setTimeText(TimeFormatter.format(position));
		    		}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A null or empty text becomes the no_track string. Non-empty text is blanked
					// while the service is stopped and the title is not no_track, so a stopped
					// player shows an empty title rather than stale text.
					String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// Clear the text while stopped
		    			if (audioService != null &&
		    				audioService.getState() == AudioService.PlaybackState.Stopped &&
		    				statusText != null &&
		    				!statusText.equals(getString(R.string.no_track)))
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; a missing message leaves the
					// title unchanged.
					String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (error != null)
						setTrackTitle(error);
				}
			}
		}
		
	}

	/**
	 * Binding callbacks for the audio service. On connect the UI is refreshed first, then the two
	 * playlists are reconciled, then first-launch auto-play may start.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder has to be a ServiceBinder whose service is an AudioService, or the casts
        	// throw.
        	audioService = (AudioService)((ServiceBinder)service).getService();
        	serviceBound = true;
        	// Set UI
        	refreshPlaybackUi();
        	// Resumes blinking when the activity reconnects to a service already paused on this
        	// playlist.
        	if (audioService != null && isPlayingPlaylist()) {
        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
        			if (blinker != null)
        				blinker.start();
        		}
        	}
            // Hand the playlist to the service or take over the service's playlist
			if (playlist != null && audioService != null) {
				// Three cases: if the service has no playlist or an empty one, it takes the
				// activity's; if the service's playlist matches, the activity adopts the service's
				// instance so both share one object and the adapter shows it; otherwise the
				// service's playlist is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(servicePlaylist);
				}
				// Only the first creation, with no saved state, may auto-play track 0, under the
				// same rule as updateListAdapter. The flag is cleared so a reconnect or rotation
				// does not restart playback. updateListAdapter clears the same flag, and whichever
				// runs first with both playlist and service present wins.
				if (initialLaunch) {
					// samePlaylist is read after the reconciliation above, so it is true when the
					// service was just handed the activity's playlist.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrackAt(0);
					initialLaunch = false;
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the bound flag changes here.
        	serviceBound = false;
        }
    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder must be a ServiceBinder; on connect the cache service is asked for the
        	// item named "Radio97435_cache.dat".
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        	cacheServiceBound = true;
        	audioCacheService.requestItem("Radio97435_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	// The loader reference is dropped when the cache service goes away.
        	cacheLoader = null;
        }
    };
    
	/**
	 * Receives the ringtone service's result broadcasts; both recognised actions leave the
	 * activity unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio97435 radio;

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	
	/**
	 * Reacts to playlist manager results. A loaded or expanded playlist replaces the activity's
	 * own after receiving the saved repeat mode and the chosen shuffle mode; a missing saved
	 * playlist triggers expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced: the service adopts the new playlist
				// only if it had none or was on the same playlist as the old one, so a different
				// playlist playing in the service is not taken over.
				boolean serviceActive = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist starts with the saved repeat mode and with the shuffle mode from
				// getPlaylistMode(), whatever was saved with it.
				Playlist.RepeatMode loadedRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode loadedShuffle = getPlaylistMode();
				// Re-assign playlist model
				Playlist loadedPlaylist = Radio97435_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(loadedRepeat);
					playlist.setShuffleMode(loadedShuffle);
					// applyPlaylist carries the service's current track index and playback state
					// into the new playlist before the list adapter shows it; the save request
					// then persists the new modes.
					applyPlaylist(playlist);
					updateListAdapter(getListView());
					requestPlaylistSave();
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same replacement as for a loaded playlist, without a save request, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean serviceActive = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode loadedRepeat = getSavedRepeatMode();
				Playlist.ShuffleMode loadedShuffle = getPlaylistMode();
				// Re-assign playlist model
				Playlist loadedPlaylist = Radio97435_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(loadedRepeat);
					playlist.setShuffleMode(loadedShuffle);
					applyPlaylist(playlist);
					updateListAdapter(getListView());
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selrinex.Radio97435.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the refresh spinner; any other status
				// is ignored. The status extra has to name a PlaylistStatus constant for valueOf.
				String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Reconciles cache item states with cache settings and playback in the background, checking
	 * for cancellation before each track. doInBackground reports whether any item changed, and
	 * onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio97435 radio;

		@Override
		protected Object doInBackground(Object... params) {
			boolean cacheChanged = false;
			// Without a playlist or a cache service nothing is examined and false is returned.
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				// Compute various initial states
				if (radio.audioService != null) {
					// When the service plays another playlist the current track is an empty item;
					// isCurrentTrack only matters together with samePlaylist.
					boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentTrack = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem song = radio.playlist.getItem(i);
						if (song != null) {
							String uri = song.getUri();
							boolean isCurrentTrack = song.isSameAs(currentTrack);
							if (radio.audioCacheService.hasItem(uri)) {
								CacheItem item = radio.audioCacheService.getItem(uri);
								// Keep cached file if caching is enabled and file exists
								if (item.isComplete()) {
									// A complete cached file is kept only when caching is enabled,
									// the URI is non-empty and the file exists at the cache
									// service's path; otherwise it is marked not saved and counts
									// as a change.
									boolean keepCache = (cacheEnabled &&
											radio.audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(uri)).exists());
									if (!keepCache) {
										radio.audioCacheService.setSaved(uri, false);
										cacheChanged = true;
									}
								}
								CacheItem.CacheState state = item.getState();
								// State: QUEUED; Condition: auto download enabled
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (song.isCacheable() && !song.getType().isLiveStream()) {
										// Queue download
										radio.audioCacheService.downloadItem(song.getUri(), false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Do nothing if we are playing a different playlist or this isn't the current track
									if (samePlaylist && isCurrentTrack) {
										// Allow
									} else {
										// State: PLAYING; Condition: different playlist or different track
										// State: STREAMING; Condition: different playlist or different track
										radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}	// CacheItem exists?
							// State: PLAYING? STREAMING? PAUSED? Condition: only for the current track
							if (samePlaylist && isCurrentTrack) {
								if (radio.audioService.isPlaying()) {
									// State: STREAMING; Condition: in current playlist
									// State: PLAYING; Condition: in current playlist
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else if (radio.audioService.isPaused()) {
									// State: PAUSED; Condition: in current playlist
									radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}	// Song has uri?
					}
				} else {
					// Audio service not available
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;
						AudioItem song = radio.playlist.getItem(i);
						if (song != null) {
							String uri = song.getUri();
							if (radio.audioCacheService.hasItem(uri)) {
								CacheItem item = radio.audioCacheService.getItem(uri);
								if (item.isComplete()) {
									boolean keepCache = (cacheEnabled &&
											radio.audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(radio.audioCacheService.getFilePath(uri)).exists());
									if (!keepCache) {
										// State: CACHED; Condition: valid cache item and caching disabled or file not exists
										radio.audioCacheService.setSaved(uri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
				return Boolean.valueOf(cacheChanged);
			}
			return Boolean.valueOf(false);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast and unboxing hold; a cancelled
			// task never redraws.
			Boolean cacheChanged = (Boolean)result;
			if (!isCancelled() && cacheChanged) {
				BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled() {
		}
		
	}
 
	/**
	 * Plays a playlist but keeps the current track playing if it is also in the new playlist.
	 * 
	 * @param newPlaylist
	 */
	private void applyPlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist goes to the service unchanged. Otherwise,
        // when the service's playlist differs from the activity's but is the same playlist as the
        // new one, the service's current track is found in the new playlist, by item and then by
        // URI, and made current. The service's playback state is then copied. Example: the service
        // is on track X at old index 2 but the new list has X at 5, so index 5 becomes current.
        if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// This runs whenever the service already has a playlist, including on the
				// early-return path below.
				Playlist.resetSeed();
				if (!oldPlaylist.isEqualTo(this.playlist)) {
					// An unrelated old playlist stops the method here, so the new playlist is not
					// handed to the service at all.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// Old playlist not same as original or new - don't use seed nor index from the old playlist
						return;
					} else {
						// Find song in new playlist if it is the same as current track
						int index = oldPlaylist.getCurrentIndex();
						// The old index is trusted only when it is valid and still holds the
						// service's current item; otherwise the item is searched for.
						if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = newPlaylist.indexOf(currentItem);
								if (index == -1)
									// Try by URI/path instead
									index = newPlaylist.indexOfUri(currentItem.getUri());
							} else {
								// We can't determine the current track
								index = -1;
							}
						}
						// An index that was not found (-1) leaves the new playlist's own current
						// index in place.
						if (newPlaylist.isValidIndex(index))
							newPlaylist.setCurrentIndex(index);
					}
				}
				// When the old playlist equals the activity's, no index is carried over; only the
				// playback state is copied.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
        }
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons, applies the theme, restores saved state, then
        // either builds the playlist at once or waits for the playlist manager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // CHECK FOR MUSIC PLAYER CONTROLS
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	// The controls stub is inflated with the radio layout; View.NO_ID as the inflated id makes
    	// the inflated view keep the id from its own layout.
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.radio_controls);
    		stub.setInflatedId(View.NO_ID);
    		View inflated = stub.inflate();
    		if (inflated != null) {
    			TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
    			if (trackTitle != null) {
    				try {
    					// If ColorParser rejects the colour string, the title keeps the layout's
    					// default colour.
    					trackTitle.setTextColor(ColorParser.parse("#bebebe"));
    				} catch (IllegalArgumentException e) {
    					// Keep the default color
    				}
    			}
    		} else {
    			stub.setVisibility(View.GONE);
    		}
    	}
		// Get button references
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
		// This activity handles the clicks of the three transport buttons in onClick.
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

    	// THEME
		if (themeIndex == -1)
			themeIndex = ThemeHelper.getThemeId(this);
		// The theme index is resolved only once, so a value already set is not looked up again.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeIndex);
		}
 	
		// SETUP LIST AND PLAYLIST
    	ListView listView = getListView();
    	// Registering the list makes a long press call onCreateContextMenu.
    	registerForContextMenu(listView);
    	
    	// Set when restored state shows a track info fetch or dialog in progress; it then makes
    	// the playlist load request use a max age of 0 instead of 86400000 ms (one day).
    	boolean trackInfoPending = false;
    	if (savedInstanceState != null) {
    		// RELOAD INFO ABOUT CURRENT TRACK
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
    			setTrackTitle(statusText);
			// START REFRESH PROGRESS TOGGLE
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// NEED RELOAD PLAYLIST TOGGLE
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// PLAYLIST IS EXPANDABLE LIST TOGGLE
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// A fresh launch may auto-play; a recreation never does.
		initialLaunch = savedInstanceState == null;
    	// When the manager is idle, expandability is checked: an expandable playlist is requested
    	// from the manager and arrives later by broadcast, and otherwise it is built now from the
    	// resource arrays and shown. When the manager is busy, the activity waits for its
    	// broadcast and computes expandability only on a fresh start, since saved state already
    	// holds it.
    	if (!Radio97435_PlaylistManager.isLoadingOrExpanding(this)) {
			// DETERMINE IF LIST CAN BE EXPANDED
    		playlistExpandable = Playlist.isExpandable(this,
    			R.array.Radio97435_track_types, R.array.Radio97435_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
    		} else {
    			// The built playlist starts with the shuffle mode from getPlaylistMode and repeat
    			// OFF, and is owned by this class's name.
    			playlist = new Playlist.PlaylistBuilder(this)
                    .setFolder("Radio97435/radio_playlist_464585_378700_97435")
                    .setResources(this,
                            R.array.Radio97435_track_files,
                            R.array.Radio97435_track_titles,
                            R.array.Radio97435_track_descriptions,
                            R.array.Radio97435_track_types
                    ).setLoadMode(Playlist.LoadMode.AUTOMATIC)
                    .setShuffleMode(getPlaylistMode())
                    .setRepeatMode(Playlist.RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
				updateListAdapter(listView);
    		}
    	} else {
    		// AUDIOLIST ACTIVITY WAITING ON LOAD STATE
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this,
    				R.array.Radio97435_track_types, R.array.Radio97435_track_files);
    			needRefreshAction = playlistExpandable;
    		}

    		// Show refresh progress while expanding
    		if (Radio97435_PlaylistManager.isExpanding(this))
    			showRefreshProgress();
    	}
    	
    	// Volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(
    			AudioManager.STREAM_MUSIC);
    	
    	// SETUP LAYOUT HELPER
    	LinearLayout root = (LinearLayout)findViewById(R.id.contentLayout);
    	LifecycleHelper.onCreate(this, root);
    	
    	ActivityHelper.init(this);
    	
    	// The display rotation is recorded at creation.
    	Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        	displayRotation = d.getRotation();
    }

	/**
	 * Called when the activity becomes visible.
	 */
    @Override
    protected void onStart() {
    	// Binds the audio service once, registers the three receivers before refreshing the UI,
    	// and loads the player type from preferences.
    	super.onStart();
    	LifecycleHelper.onStart(this);
    	ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
    	
    	// LOAD SETTINGS
    	playerType = PodcastPreferences.getPlayMode(this);

    	// CONTROL PLAYBACK
		if (!serviceBound && !bindRequested) {
	    	// The flag is set before bindService so a second onStart before the connection arrives
	    	// does not bind twice; BIND_AUTO_CREATE creates the service if it is not running.
	    	bindRequested = true;
			// START AUDIO SERVICE
			Intent intent = new Intent("com.selrinex.audio.action.START", null, Radio97435.this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// RECEIVE AUDIO SERVICE BROADCASTS
		if (audioServiceReceiver == null) {
			// Categories are added as CATEGORY_DEFAULT on each filter.
			IntentFilter audioFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.selrinex.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioFilter);
		}
		
		// RECEIVE AUDIO SET RINGTONE SERVICE BROADCASTS
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		
		// RECEIVE AUDIO PLAYLIST BROADCASTS
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selrinex.Radio97435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selrinex.Radio97435.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// On a fresh start audioService is still null here, so this does nothing until
		// onServiceConnected calls it again.
		refreshPlaybackUi();
    }

    /**
     * Called when the activity restarts after being stopped.
     */
    @Override
    protected void onRestart() {
    	// For expandable playlists only: an EXPANDED manager status triggers a new expansion, and
    	// a SAVED status reloads the saved file with a one-day max age (86400000 ms). Other
    	// statuses change nothing.
    	super.onRestart();
        if (playlistExpandable) {
	    	LifecycleHelper.onRestart();
	        PlaylistStatus playlistStatus = Radio97435_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Restore latest playlist
				expandPlaylist();
	        } else if (playlistStatus == PlaylistStatus.SAVED) {
				// RESTORE LATEST PLAYLIST
				requestPlaylistLoad(86400000L);
			}
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// List scroll state from onRestoreInstanceState is applied once and then dropped, so a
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
        // Each pause stores the list position and the playlist's player state and current index in
        // preferences.
        LifecycleHelper.onPause(this);
 		super.onPause();
 		savePlaybackPosition();
 		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// cache syncing, unbinds, unregisters every receiver and stops the time updates.
		super.onStop();
		// Save state of playlist if needed
		if (playlistExpandable) {
			if (!Radio97435_PlaylistManager.isSavingOrExpanding(this)) {
				requestPlaylistSave();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from audio service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unregister receiver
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
		
		// Both start again after the next start: the blinker from onServiceConnected while still
		// paused, progressUpdater from refreshPlaybackUi while playing.
		if (blinker != null)
			blinker.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clearing trackTitleView makes refreshPlaybackUi set the title from the service again on
		// the next start, because it only does so while this reference is null; seekBar is looked
		// up again when needed.
		trackTitleView = null;
		seekBar = null;

		// End state of progress bar
		hideRefreshProgress();
		
    	LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
        // A running track info fetch is cancelled and the album art drawables are released before
        // the view reference is dropped.
        LifecycleHelper.onDestroy(this);
		super.onDestroy();
        
		// Cancel any track info retrievals
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackItem = null;
		
		audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 *  Save list instate state:
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The list state goes both into the bundle and into the field; onResume applies the field.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
    	// RECREATE TRACK INFO MENU IF JUST SWITCHED TABS
    	if (trackItem != null)
    		outState.putParcelable("GettingTrackInfo", trackItem);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is stored only while the info dialog is open; otherwise the key is
    	// absent and onCreate restores 0.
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
    	// START REFRESH PROGRESS TOGGLE
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	// NEED RELOAD PLAYLIST TOGGLE
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	// PLAYLIST IS EXPANDABLE LIST TOGGLE
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Stored here and applied in onResume, after the adapter has been set.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Builds an empty playlist shell with the folder and modes, puts it in the manager's static
	 * holder, and starts the manager with the resource ids to fill it from and a file name to save
	 * to. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until
	 * then.
	 */
	private void expandPlaylist() {
		// Start playlist loader
		Intent intent = new Intent("com.selrinex.Radio97435.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio97435_PlaylistManager.class);
    	Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
            .setFolder("Radio97435/radio_playlist_464585_378700_97435")
            .setLoadMode(Playlist.LoadMode.AUTOMATIC)
            .setShuffleMode(getPlaylistMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
		// If the builder returns null, the user is told and the existing playlist is shown again.
		if (newPlaylist != null) {
			Radio97435_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97435_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97435_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97435_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97435_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97435_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps in the current playlist, then
	 * restores the scroll position saved by savePlaybackPosition. With no saved values, index 0
	 * and offset 0 put the first row at the top.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				// Initialize list adapter
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97435));
			} else {
				// List exists - swap in new playlist
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
	        // Restore vertical scroll if any current list adapter 
	        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
	        if (p != null) {
	        	int index = p.getInt("listIndex", 0);
	        	int top = p.getInt("listTop", 0);
	        	getListView().setSelectionFromTop(index, top);
	        }
	        // START PLAYBACK NOW ON FIRST LAUNCH IF NEEDED
			if (initialLaunch) {
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this reads: isStopped() || (isPaused() &&
					// !samePlaylist). Auto-play happens while stopped, or when paused on another
					// playlist.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrackAt(0);
					// Cleared even when no auto-play happened, so later calls never auto-play.
					initialLaunch = false;
				}
			}
		}
	}
	
	/**
	 * Makes the given index current, pushes the playlist to the service and starts a play intent
	 * carrying the index. The list adapter must already be set, since the track is read from it.
	 * Without a bound service the same intent is used to bind, and the UI refresh then comes from
	 * onServiceConnected.
	 */
	private void playTrackAt(int position) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
    	AudioItem track = (AudioItem)getListAdapter().getItem(position);
    	if (track != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.syncPlaylist();
    		audioService.setAutoPlay(false);
			// Remember to set AudioService playlist before starting
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
    		startService(intent);
    		// Clearing trackTitleView lets refreshPlaybackUi replace the title with the service's
    		// now-playing text.
    		trackTitleView = null;
    		if (!serviceBound) {
    			bindRequested = true;
    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			refreshPlaybackUi();
    		}
    	}
	}

	@Override
	protected void onListItemClick(ListView list, final View view, int position, long id) {
		// A row position plus listOffset gives the playlist index; negative results are ignored.
		int index = position + listOffset;
		if (index >= 0)
			playTrackAt(index);
		super.onListItemClick(list, view, position, id);
	}
	
	/**
	 * Applies the repeat mode to the service and to the activity's playlist, and stores it so
	 * getSavedRepeatMode and later loads use it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String modeDescription) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		// Repeat and shuffle modes are written as enum names under
		// "com.selrinex.AudioActivity". commit() writes synchronously. A toast appears
		// only with a non-empty description.
		SharedPreferences sp = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeDescription != null && modeDescription.length() > 0)
			showToast(modeDescription);
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's, which may be the
	 * same object after adoption in onServiceConnected, then stores it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String modeDescription) {
		if (playlist != null)
			playlist.setShuffleMode(mode);
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setShuffleMode(mode);
		SharedPreferences sp = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeDescription != null && modeDescription.length() > 0)
			showToast(modeDescription);
	}
	
	/**
	 * Prefers the stored mode, then the playlist's, then the service's, then SEQUENTIAL. Example:
	 * a stored "SHUFFLE" gives SHUFFLE; a stored name that is no constant is treated like no
	 * stored value.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode mode = null;
    	SharedPreferences sp = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
    	String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
    	if (savedMode != null) {
    		try {
    			mode = Playlist.ShuffleMode.valueOf(savedMode);
    		} catch (IllegalArgumentException e) {
    			mode = null;
    		}
    	}
    	if (mode == null) {
	    	if (playlist != null)
	    		mode = playlist.getShuffleMode();
	    	else if (audioService != null)
	    		mode = audioService.getShuffleMode();
	    	else
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
		return mode;
	}

	/**
	 * Reads only the stored mode; a missing or unknown name gives OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences sp = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		String savedMode = sp != null ? sp.getString("REPEAT_MODE", null) : null;
		if (savedMode != null) {
			try {
				return Playlist.RepeatMode.valueOf(savedMode);
			} catch (IllegalArgumentException e) {
				// Fall back to OFF
			}
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top edge; for example, row 5
	 * scrolled 12 pixels off the top gives index 5 and top -12, which setSelectionFromTop restores
	 * exactly.
	 */
	private void savePlaybackPosition() {
		int ndx = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		// getPreferences uses this activity's own preference file, separate from the shared
		// "com.selrinex.AudioActivity" file that holds the modes.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putInt("listIndex", ndx);
				e.putInt("listTop", top);
				if (playlist != null) {
					e.putString("playerState", playlist.getPlayerState().name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}
				e.commit();
			}
		}
	}

	/**
	 * Inflates the playlist menu and then the default menu into the same menu. The share and
	 * refresh items are removed unless enabled, and a pending refresh spinner starts once the
	 * refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inject playlist options menu
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // Inject share option into Action Bar
    	if (shareMenuEnabled) {
	    	MenuItem share = menu.findItem(R.id.share);
	    	if (share != null) {
				ShareActionProvider provider = (ShareActionProvider)share.getActionProvider();
				if (provider != null) {
					// The share provider keeps its history in this file and shares the same text
					// as the share menu item.
					provider.setShareHistoryFileName("share_history.xml");
	            	provider.setShareIntent(createShareIntent());
				}
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
    	// Inject default options into Action Bar
 		inflater.inflate(R.menu.default_options_menu, menu);
 		// Get refresh button
 		if (needRefreshAction) {
 			// Kept so showRefreshProgress and hideRefreshProgress can swap its action view later.
 			refreshMenuItem = menu.findItem(R.id.refresh);
 			if (startProgressWhenReady)
 				showRefreshProgress();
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

    // update the playlist mode when selecting a menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The shuffle cases leave handled false, so ThemeHelper and the superclass still see those
    	// items; the repeat cases count as handled only when a playlist exists.
    	boolean handled = false;
    	switch (item.getItemId()) {
    	case R.id.stop:
    		if (audioService != null)
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		handled = true;
    		break;
    	case R.id.refresh:
    		// Start playlist loader
    		savePlaybackPosition();
    		expandPlaylist();
			handled = true;
    		break;
    	case R.id.share:
			startActivity(createShareIntent());
			handled = true;
    		break;
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    	}

    	// Items not handled here go to ThemeHelper, and only then to the superclass.
    	return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and plays a playlist that isSamePlaylist with the
	 * activity's; most UI updates and the prev/next service path depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	   	// Each entry takes the row position as its item id and its action as the group id;
	   	// onContextItemSelected adds listOffset back to get the playlist index. Invalid indexes
	   	// get no menu entries.
	   	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	   	int index = info.position + listOffset;
	   	if (playlist != null && playlist.isValidIndex(index)) {
	   		AudioItem item = playlist.getItem(index);
	   		boolean hasContents = item != null;
	   		if (hasContents) {
	   			menu.setHeaderTitle(item.getTitle());
	   			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	   		} else
	   			menu.setHeaderTitle(R.string.audio_context_menu_title);
	   		// The ringtone entry needs a phone radio as well as the flag.
	   		if (ringtoneEnabled && hasPhoneService())
	   			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	   		if (notificationSoundEnabled)
	   			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	   	}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
        // The item id carries the row position; -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1) {
	        index += listOffset;
	        switch (item.getGroupId()) {
	        case 1:
	    		// Update ringtone
	    		if (ringtoneEnabled)
	    			requestSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    		break;
	        case 2:
	    		// Update notification sound
	    		if (notificationSoundEnabled)
	    			requestSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	        case 3:
	    		// Update alarm sound
	    		if (alarmSoundEnabled)
	    			requestSetRingtone(index, RingtoneManager.TYPE_ALARM);
	    		break;
	        case 4:
	    		// Share
	    		if (shareEnabled) {
	    			Intent intent = null;
	    			if (playlist != null) {
		    			AudioItem track = playlist.getItem(index);
		    			if (track != null) {
		    				// Sharing one track uses describeTrack's "listening to" text, falling
		    				// back to the app name when that text is empty.
		    				String track_text = describeTrack(track);

		    				if (track_text.length() == 0)
			    				track_text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
		    				
			    			intent = new Intent(Intent.ACTION_SEND);
			    			intent.setType("text/plain");
			    			intent.putExtra(Intent.EXTRA_TEXT, track_text);
		    			} else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    					Toast.LENGTH_LONG).show();
		    			}
	    			} else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	    			if (intent != null)
	    				startActivity(intent);
	    		}
	    		break;
	        case 6:
	    		// Show track info menu
	    		if (playlist != null) {
		    		AudioItem track = playlist.getItem(index);
		    		if (track != null) {
		    			track.getType().isLiveStream();
		    			// Setting trackItem before showDialog(3) lets onPrepareDialog start the
		    			// fetch for this track.
		    			trackItem = track;
		    			showDialog(3);
		    		}
	    		}
	    		break;
	        // Groups 11 and 12 queue a download for cacheable non-stream tracks, through the bound
	        // cache service or, without it, through a DOWNLOAD intent; group 11 sends AUTOPLAY
	        // true and group 12 false.
	        case 11:
	    		if (playlist != null) {
	    			AudioItem song = playlist.getItem(index);
	    			if (song != null && song.isCacheable() && !song.getType().isLiveStream()) {
	    				if (audioCacheService != null)
	    					audioCacheService.downloadItem(song.getUri(), false, true);
	    				else {
	    					Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
			        			getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.selrinex.extra.FROM_URI", song.getUri());
	    					serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
	    					startService(serviceIntent);
	    				}
	    			}
	    		}
	    		break;
	        case 12:
	    		if (playlist != null) {
	    			AudioItem song = playlist.getItem(index);
	    			if (song != null && song.isCacheable() && !song.getType().isLiveStream()) {
	    				if (audioCacheService != null)
	    					audioCacheService.downloadItem(song.getUri(), false, false);
	    				else {
	    					Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
			        			getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.selrinex.extra.FROM_URI", song.getUri());
	    					serviceIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
	    					startService(serviceIntent);
	    				}
	    			}
	    		}
	    		break;
	        // Cancelling a download needs a bound cache service; without one nothing happens.
	        case 13:
	    		if (playlist != null && audioCacheService != null) {
	    			AudioItem song = playlist.getItem(index);
	    			if (song != null)
	    				audioCacheService.cancelDownload(song.getUri());
	    		}
	    		break;
	        case 14:
	    		playTrackAt(index);
	    		break;
	        case 15:
	    		playTrackAt(index);
	    		break;
	        // Pause (16) and stop (17) act only when the row is the current track of the playlist
	        // the service is playing.
	        case 16:
	    		if (audioService != null && playlist != null) {
	        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        			audioService.syncPlaylist();
	        			audioService.setAutoPlay(false);
	        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}
	    		}
	    		break;
	        case 17:
	    		if (audioService != null && playlist != null) {
	        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        			audioService.syncPlaylist();
	        			audioService.setAutoPlay(false);
	        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		}
	    		}
	    		break;
	        // Rewind: for the service's current track the play position and the cached byte count
	        // are reset; for any other track only the byte count is reset. The list redraws when
	        // anything changed.
	        case 18:
	        	if (audioService != null && playlist != null) {
	        		boolean changed = false;
	        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        			audioService.syncPlaylist();
	        			audioService.setAutoPlay(false);
	        			audioService.resetPosition();
	        			if (audioCacheService != null)
	        				audioCacheService.setBytes(playlist.getUri(index), 0);
	        			changed = true;
	        		} else if (audioCacheService != null) {
	        			audioCacheService.setBytes(playlist.getUri(index), 0);
	        			changed = true;
	        		}
	        		if (changed) {
		        		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		        		if (adapter != null)
		        			adapter.notifyDataSetChanged();
	        		}
	        	}
	    		break;
	        // Deletes the track's cached file, through the bound cache service or a DELETE intent.
	        case 19:
        		if (playlist != null) {
	    			AudioItem song = playlist.getItem(index);
	    			if (song != null) {
	    				if (audioCacheService != null)
	    					audioCacheService.deleteItem(song.getUri());
	        			else {
	        				Intent serviceIntent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
			        			getApplicationContext(), AudioCacheService.class);
	        				serviceIntent.putExtra("com.selrinex.extra.FROM_URI", song.getUri());
	        				startService(serviceIntent);
	        			}
	    			}
        		}
	    		break;
	        // Unknown groups go to the superclass without setting handled.
	        default:
	        		// Forward context item
	                return super.onContextItemSelected(item);
        	}
	        handled = true;
        } else {
        	handled = super.onContextItemSelected(item);
        }

    	return handled;
	}
    
	/**
	 * Creates the managed dialogs: id 0 comes from DialogFactory, id 2 is the track info alert and
	 * id 3 is the progress dialog shown while info is fetched. Each is created once and reused, so
	 * per-show content is set in onPrepareDialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
	    case 0:
	    	dialog = DialogFactory.create(this);
	        break;
	    case 2:
	        // CREATE MENU
	        LayoutInflater factory = LayoutInflater.from(this);
	        // The inflated view is kept for onPrepareDialog and for saving its scroll position.
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	showingTrackInfo = false;
	            }
	        })
	        .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
	                }
	        })
	        .create()
	        ;
	        break;
		case 3:
			ProgressDialog getInfoDialog = new ProgressDialog(this);
			dialog = getInfoDialog;
			getInfoDialog.setMessage(getString(R.string.getting_track_info));
			getInfoDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3) recreates
			// it and onPrepareDialog starts a new fetch. With no task running, cancelling changes
			// nothing.
			getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	if (trackInfoTask != null) {
	                		trackInfoTask.cancel(true);
	                		trackInfoTask = null;
	                		trackItem = null;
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
	
    // this callback acts on the dialog before showing it
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// SHOW TRACK TITLE
				TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title_text != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title_text.setText(trackInfoTitle);
					} else {
						title_text.setText(getString(R.string.track_has_no_title));
					}
				}
				// SHOW TRACK ARTIST
    			View heading = trackInfoView.findViewById(R.id.artist_heading);
				// The heading, divider line and text of a section are shown or hidden together;
				// album, year, stream metadata and description follow the same pattern.
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView metadata_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (metadata_text != null) {
						metadata_text.setText(trackInfoArtist);
						metadata_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (metadata_text != null)
						metadata_text.setVisibility(View.GONE);
				}
				// SHOW TRACK ALBUM
    			heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				metadata_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (metadata_text != null) {
						metadata_text.setText(trackInfoAlbum);
						metadata_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (metadata_text != null)
						metadata_text.setVisibility(View.GONE);
				}
				// SHOW TRACK YEAR
    			heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				metadata_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (metadata_text != null) {
						metadata_text.setText(trackInfoYear);
						metadata_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (metadata_text != null)
						metadata_text.setVisibility(View.GONE);
				}
				// SHOW TRACK SHOUTCAST METADATA
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				metadata_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (metadata_text != null) {
						metadata_text.setText(trackInfoShoutcast);
						metadata_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (metadata_text != null)
						metadata_text.setVisibility(View.GONE);
				}
				// SHOW TRACK DESCRIPTION
    			heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				metadata_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (metadata_text != null) {
						metadata_text.setText(trackInfoDescription);
						metadata_text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than called directly, so the saved scroll offset is
							// applied after this preparation returns.
							scrollView.post(new Runnable() { 
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (metadata_text != null)
						metadata_text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams get server metadata through MetadataTask; other tracks are read from an
			// asset descriptor or fetched remotely. Each listener removes the progress dialog,
			// fills the info fields and shows dialog 2.
			if (trackItem != null) {
				if (trackItem.getType().isLiveStream()) {
					// Fetch stream server metadata
	                final AudioItem item = trackItem;
					trackItem = item;
					MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
						
						@Override
						public void onMetadata(ShoutcastInfo info) {
							removeDialog(3);
							trackItem = null;
							// A null or empty result gives just the track title and blank stream
							// metadata. Otherwise the song title follows the station title after
							// two line separators, e.g. "Station", blank line, "Song".
							if (info != null && info != ShoutcastInfo.empty()) {
								String eol = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0)
									trackInfoTitle = item.getTitle() + eol + eol + info.getSongTitle();
								else
									trackInfoTitle = item.getTitle();
							
								// Five lines: online or offline (any non-zero status counts as
								// online), current and unique listeners, peak, maximum and
								// bitrate.
								trackInfoShoutcast = ( info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + eol +
									getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + eol +
									getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + eol +
									getString(R.string.metadata_max_listeners, info.getMaxListeners()) + eol +
									getString(R.string.metadata_bitrate, info.getBitrate());
							} else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							
							trackInfoScrollY = 0;
							showingTrackInfo = true;   
							trackInfoTask = null;
							showDialog(2);
						}
					};
					MetadataTask metadataTask = new MetadataTask(listener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[] { item.getUri() });
				} else {
					final AudioItem item = trackItem;
					trackItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						
						@Override
						public void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							trackItem = null;
	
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
					// Asset tracks are opened from the playlist folder, or from the default folder
					// when there is no playlist; for example folder "a" and URI "b.mp3" give
					// "a/b.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : "Radio97435/radio_playlist_464585_378700_97435";
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch below then shows the info without file
							// metadata.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackItem = null;
							if (handler != null) {
								// Posted so that dialog 3 is removed and dialog 2 shown after
								// onPrepareDialog returns; the dialog shows only the title and
								// description.
								handler.post(new Runnable() { public void run() { 
									removeDialog(3);
									trackItem = null;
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
								} });
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
		    } else {
    			// Handle case where no item selected
            	final Handler handler = this.handler; 
		    	// Without a track, the progress dialog is removed on a posted runnable and a toast
		    	// reports the failure.
		    	if (handler != null) {
		    		handler.post(new Runnable() { public void run() { 
		    			removeDialog(3);
		    			Toast.makeText(Radio97435.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		    		} });
		    	}
			}
		}
	  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Defaults to true when no TelephonyManager is available; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream and, for ringtones only, that a phone radio exists; each
	 * failed check shows its own toast. The ringtone service then gets the item, folder and type.
	 */
	private void requestSetRingtone(int index, int type) {

       	// RINGTONES NEED EXTERNAL STORAGE
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
		    	AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		    	if (item != null) {
			    	if (item.getType().isLiveStream()) {
			    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			    	} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    	} else {
			    		Intent intent = new Intent(this, SetRingtoneService.class);
			    		intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			    		intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
			    	}
		    	} else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    			Toast.LENGTH_LONG).show();
		    	}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by the context menu; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Builds the share text. With an active service it is "listening to" plus the now-playing
	 * title (skipped when empty or no_track) and then the current item's URI when it is shareable.
	 * Otherwise the playlist's current track is described, and empty text falls back to the app
	 * name.
	 */
	private Intent createShareIntent() {
		String tracks = "";
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				tracks = getString(R.string.listening_to,title);
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.hasShareableUri()) {
    			if (tracks.length() > 0)
    				tracks += " ";
    			tracks += item.getUri();
    		}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			tracks = describeTrack(playlist.getCurrentItem());
		}
		// Use with ACTION_SEND
		if (tracks.length() == 0)
			tracks = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeIndex));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, tracks);
		return intent;
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; album and year only
	 * give "T (Al, Y)". A shareable URI is appended after a space. Without a title the text is
	 * just the URI, or empty, and the result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.getTitle();
			if (title == null || title.length() == 0) {
				String itemUri = item.getUri();
				if (itemUri != null && itemUri.length() > 0)
					text = item.getUri();
			} else {
				text = title;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasInfo = false;
				// The three alternatives test whether any of artist, album or year is non-empty;
				// the parentheses are added only then.
				if ((hasInfo = artist != null && artist.length() > 0) ||
					(hasInfo = album != null && album.length() > 0) ||
					(hasInfo = year != null && year.length() > 0)) {
					text += " (";
					if (artist != null && artist.length() > 0) {
						text += artist;
						if (album != null && album.length() > 0) {
							text += ", " + album;
						}
						if (year != null && year.length() > 0) {
							text += ", " + year;
						}
					} else if (album != null && album.length() > 0) {
						text += album;
						if (year != null && year.length() > 0) {
							text += ", " + year;
						}
					} else if (year != null && year.length() > 0) {
						text += year;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Play pushes the playlist to the service and starts the current index, or 0 with no playlist.
	 * Prev and next go through the service when it plays this playlist, and otherwise move the
	 * activity's playlist and redraw. The shuffle box toggles the mode, and the repeat box cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored repeat mode.
	 */
	@Override
  	public void onClick(View v) {
  	    if (v != null) {
	    	int id = v.getId();
	    	if (id == R.id.play) {
	   			// PASS TRACK POSITION TO ALLOW STORAGE OF LAST STATE
	        	if (audioService != null) {
	    			// START AUDIO SERVICE
	        		audioService.setPlaylist(playlist);
	        		audioService.syncPlaylist();
	    			Intent intent = new Intent(audioService.getPlayAction(), null, Radio97435.this, audioService.getClass());
	    			intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
	    			startService(intent);
	        	}
  		    } else if (id == R.id.pause) {
	        	if (audioService != null) {
	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        	}
  		    } else if (id == R.id.stop) {
	        	if (audioService != null) {
	    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	        	}
  		    } else if (id == R.id.prev) {
	        	// When the service plays another playlist, prev and next change only the local
	        	// playlist's current index and do not start playback.
	        	if (isPlayingPlaylist()) {
	    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	    		} else {
	        		if (playlist != null) {
	        			playlist.previous();
	        			BaseAdapter adapter = (BaseAdapter)getListAdapter();
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	    		}
  		    } else if (id == R.id.next) {
	        	if (isPlayingPlaylist()) {
	    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    		} else {
	        		if (playlist != null) {
	        			playlist.advance(Playlist.AdvanceMode.MANUAL);
	        			BaseAdapter adapter = (BaseAdapter)getListAdapter();
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	    		}
  			} else if (id == R.id.indicator_shuffle_box) {
  			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
	    			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			else
    	    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
            	switch (getSavedRepeatMode()) {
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
	 * If the options menu has not been built yet, the request is stored and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// Clearing the flag also cancels a spinner request that was waiting for the menu.
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the UI only when the service plays this playlist. The title is set only when
	 * trackTitleView is null, the time comes from the service or 0:00, the updater restarts while
	 * playing, and the buttons follow isPlaying.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// Get track title and seek position
            if (audioService.isActive()) {
               	if (trackTitleView == null)
               		setTrackTitle(audioService.getNowPlayingText());
               	int position = audioService.getPosition();
	            if (position != -1) {
	                setTimeText(TimeFormatter.format(position));
	            } else {
	            	setTimeText("0:00");
	            }
		    	// WATCH FOR POSITION CHANGES
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the once-a-second position updater in place of an earlier one. It
                    // stops rescheduling itself when playback stops.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
			} else {
				setTimeText("0:00");
			}
    		updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it has no usable saved
	 * file within the given age in milliseconds.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		// Send intent to load playlist
		Intent intent = new Intent("com.selrinex.Radio97435.PlaylistManager.action.LOAD", null,
			Radio97435.this, Radio97435_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97435_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.selrinex.Radio97435.PlaylistManager.action.SAVE", null,
			Radio97435.this, Radio97435_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97435_playlist.json");
		// The playlist goes into the manager's static holder before the service starts, because
		// the save request itself carries only the file name.
		Radio97435_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist; exactly one of play and pause
		// is visible.
		boolean showPauseButton = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) 
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Reuses one Toast instance and updates its text; empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The view is looked up lazily and again after onStop clears it; without the view the text is
	 * dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text) {
    	// The text is stored before the view lookup, so the saved state keeps it even when the
    	// controls are absent.
    	statusText = text;
    	
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
}
