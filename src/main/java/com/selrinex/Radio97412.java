/*
 * Shows a playlist of audio tracks in a list, drives playback through a bound audio service, and
 * keeps the list, title, timer, seek bar and play/pause buttons in step with that service. The
 * playlist is built directly from resource arrays unless those arrays mark it as expandable; in
 * that case a playlist manager service loads or expands it and reports back through broadcasts.
 * onStart binds the audio service and registers three broadcast receivers, and onStop undoes all
 * of this, so receivers and the binding live only between those two calls. Taps, buttons, the
 * options menu and the context menu become intents for the audio, cache, ringtone or playlist
 * manager services. Track info comes from background tasks that fill a set of fields, and those
 * fields go into the saved instance state so an open dialog outlives recreation.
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

public class Radio97412 extends SherlockListActivity
implements View.OnClickListener {
	
	private static boolean useRadioControls = true;
	
	/**
	 * Shared by every instance; onCreate asks it to resolve the "list" variant, and the result
	 * goes to ThemeHelper.setupActionBar.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();
	
	/**
	 * Reconciles the cache service's entries for each playlist track with the files on disk and
	 * with what the audio service is playing, off the UI thread. doInBackground returns whether
	 * any entry changed, and onPostExecute uses that to decide whether the list adapter must
	 * redraw its rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * The activity whose playlist and services are read; doInBackground dereferences it with
		 * no null check, so it must be set before execute is called.
		 */
		Radio97412 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true on any setSaved or setState call in the scan, and is never reset to
			// false.
			boolean listNeedsUpdate = false;
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// task returns false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				
				// Both settings are read once, so the whole scan uses one consistent pair even if
				// they change mid-run.
				boolean keepDownloaded = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (activity.audioService != null) {
					
					// Is this Playlist the one the service is playing?
					final boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// The service's current track, if this playlist is playing.
					final AudioItem currentTrack;
					// When another playlist is playing, an empty item serves as the current track,
					// so isSameAs always gets a non-null argument.
					if (playingThis) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					
					// Scan the playlist
					
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						
						// Checked once per track, so cancel(true) from onStop stops the scan
						// between tracks; onPostExecute then ignores the partial result.
						if (isCancelled()) {
							break;
						}
						
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.getUri();		
							boolean trackIsCurrent = ai.isSameAs(currentTrack);
							
							// If the file is marked as downloaded but may not be kept
							// or is missing, clear the mark.
							
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem ci = activity.audioCacheService.getItem(uri);
								// A completed download stays marked only when keeping is enabled
								// and the file exists. Example: keepDownloaded true but the file
								// deleted gives false inside the negation, so the mark is cleared;
								// keepDownloaded false clears it whether or not the file exists.
								if (ci.isComplete() && ! (keepDownloaded && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setSaved(uri, false);
									listNeedsUpdate = true;
								}
								
								CacheItem.CacheState ciState = ci.getState();
								
								// With auto-download on, start downloading queued items.
								
								if (autoDownload && ciState == CacheItem.CacheState.QUEUED) {
									// Only cacheable items that are not live streams are queued
									// for download; live streams stay QUEUED.
									if (ai.isCacheable()) {
										boolean isLiveStream = ai.getType().isLiveStream();
										if (! isLiveStream) {
											activity.audioCacheService.downloadItem(ai.getUri(), false, false);
										}
									}
								} else if (ciState == CacheItem.CacheState.PLAYING || ciState == CacheItem.CacheState.STREAMING) {
									// If this track is not playing, set it to STOPPED.
									if (! (playingThis && trackIsCurrent)) {
										// A PLAYING or STREAMING mark on any track other than the
										// service's current track in this playlist is stale and is
										// reset here.
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										listNeedsUpdate = true;
									}
								}
							}
							
							// If the track is playing, note that.
							
							if (playingThis) {
								// Runs after the reset above, so the current track ends up
								// PLAYING, STREAMING or PAUSED while every other scanned track was
								// set to STOPPED; if the service is neither playing nor paused the
								// current track keeps whatever state it had.
								if (trackIsCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
											listNeedsUpdate = true;
										} else {
											activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
											listNeedsUpdate = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
										listNeedsUpdate = true;
									}
								}
							}
							
						}
					}
					
				} else {
					
					// No audio service, so only check the downloaded files.
					
					// Scan the playlist
					int trackCount = activity.playlist.size();
					// Without an audio service only the download marks can be checked; playing
					// states are left as they are.
					for (int i = 0; i < trackCount; i++) {
						
						if (isCancelled()) {
							break;
						}
						
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.getUri();		
							
							// If the file is marked as downloaded but may not be kept
							// or is missing, clear the mark.
							
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).isComplete()
									&& ! (keepDownloaded && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setSaved(uri, false);
								listNeedsUpdate = true;
							}
						}
					}
				}
			}
			
			// Boxed because AsyncTask's result type is Boolean; onPostExecute unboxes it.
			return new Boolean(listNeedsUpdate);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// Now that caching status is synchronized,
			// notify the list adapter to update the list.
			
			if (! isCancelled()) {
				if (result.booleanValue()) {
					// The cast relies on populateList having installed a PlaylistAdapter, which
					// extends BaseAdapter.
					BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
					if (ba != null) {				
						ba.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * chooses between a manager-driven load and a direct build in onCreate, and gates the reload
	 * in onRestart and the save in onStop. It is kept in the saved bundle.
	 */
	private boolean playlistIsExpandable;
	/** Indicates that the first track still has to be started after a fresh launch. */
	private boolean initialLoadPending;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared in each onPause, so it is true only
	 * between a configuration-change retain and the next pause.
	 */
	private boolean configRetained;
	/**
	 * Filled by onSaveInstanceState or onRestoreInstanceState and applied once in onResume, then
	 * cleared so a later resume keeps the user's scroll position.
	 */
	private Parcelable listState;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item; until then
	 * showRefreshProgress records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/** Indicates that the progress indicator needs to be started as soon as the action item is available. */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to pick a load age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means the theme hasn't been resolved yet; onCreate resolves it once and keeps it for
	 * later theme calls.
	 */
	int themeId = -1;
	/**
	 * Added to a row position to get the playlist index; while it is 0, row n is playlist index n.
	 */
	private int listOffset;
	
	// This is the current audio play list.
	private Playlist playlist;
	
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState to
	 * capture the dialog's scroll position.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is non-null while a fetch is pending, and it is
	 * saved under "GettingTrackInfo" so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * These strings hold what the info dialog shows; a null or empty value hides that section,
	 * heading and divider line included.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Restored in onCreate and applied by a posted scrollTo in onPrepareDialog; each new fetch
	 * sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The running info task, cancelled by the progress dialog's cancel handler and by onDestroy;
	 * each listener clears it on completion.
	 */
	TrackInfoTask trackInfoTask;
	
	// These indicate whether optional features are present.
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareProviderEnabled = false;	
	
	// These hold instances of service receivers to receive events broadcast by the services.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// The current player type
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The last text given to setTrackTitle. It is saved in the bundle, replayed in onCreate, and
	 * compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * Reused for every showToast call, so a new message replaces the one on screen instead of
	 * stacking.
	 */
	private Toast toast = null;
		
	// These hold dynamic UI elements we will need to access frequently.
	private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; also the view whose visibility the blink timer toggles and
     * on which positionUpdater posts itself.
     */
    private TextView currentTimeView;
    
    /**
     * onStop and playTrackAt set this to null, and syncPlaybackUi only rewrites the title while it
     * is null, so clearing it forces the next sync to refresh the title.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/** Required for blinking */
	private boolean blinkVisible = false;
	
	/** A Handler for posting work to the UI thread. */
    private final Handler handler = new Handler();
    
    // The bound services and their connections.
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * Set by onServiceConnected and reset in onStop and onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so an onStart that comes before the connection
     * callback doesn't bind a second time.
     */
    private boolean bindRequested = false;
    /**
     * Non-null only after the cache connection reports in; the download and delete paths send
     * intents to the cache service while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection;
	private CacheLoadTask cacheConnectionHelper;
	/**
	 * Cancelled and released in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Screen rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    
    /**
     * Creates the service connections and the two timer runnables; they read the activity's
     * fields, so they are built once per instance and live as long as it does.
     */
    public Radio97412() {
    	
    	audioServiceConnection = new ServiceConnection() {
			
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder must be a ServiceBinder wrapping an AudioService, or this cast
				// throws.
				audioService = (AudioService) ((ServiceBinder) service).getService();				
				serviceBound = true;
				
				// The UI is synced before the playlist is compared, so the controls show the
				// service's current state straight away.
				syncPlaybackUi();
				
				// Restarts the paused blink that onStop stopped, as the note in onStop says.
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
				
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds a matching playlist, the activity adopts
						// the service's instance, so both share one object and the adapter is
						// moved to it. When the service holds a different, non-empty playlist,
						// nothing is handed over.
						if (playlist.matches(servicePlaylist)) {
							// The service already holds this playlist,
							// so just use it.
							
							playlist = servicePlaylist;

							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							
		    				PlaylistAdapter	playlistAdapter = (PlaylistAdapter) Radio97412.this.getListAdapter();
		    				if (playlistAdapter != null) {
		    					playlistAdapter.setPlaylist(servicePlaylist);
		    				}
						}
					} else {
						// Service has no playlist or playlist is empty.
	    				audioService.setPlaylist(playlist);

						// Reached only when the service has no playlist or an empty one, in which
						// case the activity's playlist is given to it.
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);
					}
					
					// On a fresh launch, track 0 starts when the service is stopped or is paused
					// on another playlist. The flag is cleared either way, so this happens at most
					// once; populateList does the same check in case the playlist arrives after
					// the service.
					if (initialLoadPending) {
						if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist())) {
							playTrackAt(0);
						}
						initialLoadPending = false;
					}
				}
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
			
		};
		
		cacheServiceConnection = new ServiceConnection() {

	 		@Override
			public final void onServiceConnected(ComponentName name, IBinder iBinder) {
	 			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
	 			cacheServiceBound = true;
	 			// Asks the cache service for the activity's named cache entry as soon as it is
	 			// bound.
	 			audioCacheService.requestItem("Radio97412_cache.dat");
	 		}

	 		@Override
		 	public final void onServiceDisconnected(ComponentName name) {
	 			cacheServiceBound = false;
	 			// The helper goes with the lost connection.
	 			cacheConnectionHelper = null;
	 		}
		};
		
    	// Each tick applies blinkVisible and then flips it. Starting from false, the first tick
    	// hides the time, the second shows it, and so on; stopBlinking makes the time visible
    	// again.
    	blinkHelper = new BlinkTimer(new Runnable() {
			
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					
					blinkVisible = !blinkVisible;
				}
			}
		});
    	
    	// Refreshes only the position display. It reposts itself every 1000 ms while the service
    	// is playing, so the chain ends by itself after a pause or stop; a position of -1 shows
    	// "0:00".
    	positionUpdater = new Runnable() {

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
				        
				        if (audioService.isPlaying()) {
				    		seekBar.postDelayed(positionUpdater, 1000);
			        	}				        
		    		}
			        else
			        {
				        // Without a seek bar only the time text is updated, and the repost goes
				        // through the time view instead.
				        int position = Radio97412.this.audioService.getPosition();
				        if (position != -1) {
			        		setTimeText(TimeFormatter.format(position));
				        } else {
			        		setTimeText("0:00");
				        }
				        
				        if (audioService.isPlaying()) {
				    		currentTimeView.postDelayed(positionUpdater, 1000);
			        	}				        
			        }

	    		}
			}
		};

    }
    
    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing one triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
        	if ("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		
        		// Worked out before the playlist field is replaced: true when the service has no
        		// playlist or holds the one this activity had, and only then is the service given
        		// the new list.
        		boolean sameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		
        		// Read before the swap, so the new playlist keeps the user's modes; getShuffleMode
        		// still reads the old playlist here.
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		
        		Playlist newPlaylist = Radio97412_PlaylistManager.getCurrentPlaylist();
        		if (newPlaylist != null) {
    		    	playlist = newPlaylist;
    		    	playlist.setRepeatMode(repeatMode);
    		    	playlist.setShuffleMode(shuffleMode);
    		    	
    		    	// The service is updated first, then the list is rebuilt from the new
    		    	// playlist, and the playlist is then saved back through the manager.
    		    	updateAudioPlaylists(playlist);
    		    	populateList(getListView());
    		    	savePlaylist();

    		    	if (sameAsServicePlaylist) {
    					audioService.setPlaylist(playlist);
    					audioService.syncPlaylist();
    				}
		    		
					// Syncing and a paused blink are redone because the playlist identity changed
					// and isPlayingThisPlaylist may now answer differently.
					syncPlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
        		}
        	} else if ("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// A playlist the manager couldn't load is expanded from resources instead, and the
        		// result comes back as PLAYLIST_EXPANDED.
        		expandPlaylist();
        	} else if ("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		
        		boolean sameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		
        		Playlist expandedPlaylist = Radio97412_PlaylistManager.getCurrentPlaylist();
        		if (expandedPlaylist != null) {
    		    	playlist = expandedPlaylist;
    		    	playlist.setRepeatMode(repeatMode);
    		    	playlist.setShuffleMode(shuffleMode);
    		    	
    		    	updateAudioPlaylists(playlist);
    		    	
    		    	populateList(getListView());
    		    	
    		    	if (sameAsServicePlaylist) {
    					audioService.setPlaylist(playlist);
    					audioService.syncPlaylist();
    				}
        		}
        		
        		// The spinner stops even when no expanded playlist was available.
        		hideRefreshProgress();
        	} else if ("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        		
        	} else if ("com.selrinex.Radio97412.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String playlistStatusString = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
        		
        		if (playlistStatusString != null) {
        			// valueOf throws unless the STATUS extra is the exact name of a
        			// PlaylistStatus.
        			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
        			
        			// Only an expansion failure has UI state to undo, namely the refresh spinner
        			// started by expandPlaylist.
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
					
			} else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {

			}
		}
    	
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	Radio97412 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    	
    }
    
	/**
	 * Sets up the layout and controls, restores saved state, then either builds the playlist
	 * directly or asks the playlist manager for it; the initial track starts later, once the
	 * service and the playlist are both present.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The stub is swapped for the radio controls layout, and NO_ID lets the inflated root keep
		// its own ID; if inflation gives nothing back, the stub is hidden.
		ViewStub radioControlBox = (ViewStub) findViewById(R.id.music_controls);
		if (radioControlBox != null) {
			radioControlBox.setLayoutResource(R.layout.radio_controls);
			radioControlBox.setInflatedId(View.NO_ID);
			View radioControls = radioControlBox.inflate();
			
			if (radioControls == null) {
				radioControlBox.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) radioControls.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// If the color can't be parsed the title keeps its layout color.
						int textColor = ColorParser.parse("#bebebe");
						trackTitleView.setTextColor(textColor);
					} catch (IllegalArgumentException xcpt) {
						
					}
				}
			}
		}
		
		// Each button is looked up only if still unset and gets this activity as its click
		// listener, so onClick handles all three.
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
    
		// -1 means not yet set; the theme ID is resolved once and then reused.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
        boolean getTrackInfo = false;
		
		if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the saved state shows the info dialog open or a fetch in progress; it
			// makes the playlist load below use a maximum age of 0.
			getTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back in the title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh launch auto-starts a track; after recreation the service is already in
		// whatever state the user left it.
		if (savedInstanceState == null) {
			initialLoadPending = true;
		} else {
			initialLoadPending = false;
		}
		
		// When the manager isn't already loading or expanding, the resource arrays decide the
		// source. An expandable playlist is loaded by the manager with a maximum age of 86400000
		// ms, which is 24 hours, or 0 when a track info dialog is being restored. A plain playlist
		// is built here and shown at once.
		if (! Radio97412_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97412_track_types, R.array.Radio97412_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
			} else {
				playlist = new Playlist.PlaylistBuilder(this)
	    						.setFolder("Radio97412/radio_playlist_464585_378700_97412")
	    						.setResources(this, R.array.Radio97412_track_files,
	    								R.array.Radio97412_track_titles,
	    								R.array.Radio97412_track_descriptions,
	    								R.array.Radio97412_track_types)
	    						.setLoadMode(Playlist.LoadMode.AUTOMATIC)
	    						.setShuffleMode(getShuffleMode())
	    						.setRepeatMode(Playlist.RepeatMode.OFF)
	    						.setOwner(getClass().getName())
	    						.build();
				
				populateList(listView);
			}
		} else {
			// The manager is busy, so its broadcast will supply the playlist. Expandability is
			// worked out again only on a fresh launch, because restored state already carries it;
			// the spinner is shown while an expansion runs.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio97412_track_types, R.array.Radio97412_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio97412_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}	
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		// The current rotation is recorded if the window manager gives back a display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
	}

	
	/**
	 * Binds the audio service and registers the receivers; onStop releases each of these, so every
	 * start/stop pair binds once and registers once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		// bindRequested is set before bindService so a second onStart before the connection
		// doesn't bind again.
		if (! (serviceBound || bindRequested)) {
			// Record that the activity has already requested its binding.
			bindRequested = true;
			
			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created only when null and onStop sets it back to null, so it is
		// registered exactly once per visible period.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.selrinex.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, setRingtoneIntentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.selrinex.Radio97412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.selrinex.Radio97412.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}
		
		// Brings the controls up to date when the binding already exists; otherwise
		// onServiceConnected does it.
		syncPlaybackUi();
	}
	
	/**
	 * For an expandable playlist, coming back to the activity re-runs the manager's last step: an
	 * EXPANDED status is expanded again, and a SAVED one is reloaded with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistIsExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio97412_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The saved list position is applied once and then dropped, so later resumes keep the live
		// scroll position.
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

	/**
	 * The helper is called before super, and the list position is saved to preferences on every
	 * pause so populateList can restore it.
	 */
	@Override	
    protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Save current position
		saveListPosition();

		// Reset the activity retained flag. If onRetainNonConfigurationInstance()
		// is called, this will be reset to true.
		configRetained = false;
		
    }
 
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
    
	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * scan, unbinds, unregisters all three receivers, stops the blink and the position ticker, and
	 * drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so two writes don't overlap.
		if (playlistIsExpandable && ! Radio97412_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// onServiceConnected starts the blink again after the next onStart binds while paused,
		// and syncPlaybackUi the position ticker.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		// The time view is left visible, and any pending position update is removed so it stops
		// firing while the activity is hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(positionUpdater);
		}
		
		// These two are looked up again on next use; a null trackTitleView also makes
		// syncPlaybackUi rewrite the title after the next bind.
		trackTitleView = null;
		seekBar = null;
        
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
    
	/**
	 * Cancels any info fetch and lets go of the service and the album-art drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		AudioService service = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			
			albumArtView = null;
		}		
		
	}

	/**
	 * Marks this pause as a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		configRetained = true;
		
		return super.onRetainNonConfigurationInstance();
	}	
	
	/**
	 * Every key written here must match a key read in onCreate or onRestoreInstanceState. The list
	 * state is also kept in the field so onResume can apply it.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is up; otherwise the value restored
		// earlier is written unchanged.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
    
	/**
	 * Holds the list state until onResume, which applies it after the adapter exists.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
	}
		
	/**
	 * Gives the manager an empty playlist with this activity's folder and modes as its current
	 * playlist, passes the resource IDs in the intent, and asks it to expand and then save. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast; if the build fails, the user gets a toast
	 * and the existing playlist is shown.
	 */
	private void expandPlaylist() {
		
	    Intent intent = new Intent("com.selrinex.Radio97412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio97412_PlaylistManager.class);
	    
	    Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
						.setFolder("Radio97412/radio_playlist_464585_378700_97412")
						.setLoadMode(Playlist.LoadMode.AUTOMATIC)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
	
	    if (newPlaylist != null) {
	    	Radio97412_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97412_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97412_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97412_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97412_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97412_playlist.json");
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
	    } else {
	    	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	
	    	populateList(getListView());
	    }
	}
	
	/**
	 * Installs a PlaylistAdapter the first time and afterwards only points it at the current
	 * playlist. It then restores the scroll position saved by saveListPosition and, on a fresh
	 * launch with the service bound, starts the first track.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Radio97412.this,
														playlist,
														R.layout.audio_list_row_radio97412));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
		    	// Set the ListView back to the saved position.
		    	int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
	
				// Uses the activity's list view, not the parameter; both refer to the same list.
				getListView().setSelectionFromTop(listIndex, listTop);
	    	}
			
			// This repeats the start-up check from onServiceConnected; whichever call runs first
			// with both the playlist and the service present starts track 0 and clears the flag.
			if (initialLoadPending) {
				
				if (playlist != null && audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
						playTrackAt(0);
					}
					
					initialLoadPending = false;
				}
			}
		}
	}
	
	/**
	 * Sets the current index, hands the playlist to the service and starts playback at that index
	 * through an intent; if the service isn't bound, it binds with the same intent. The index must
	 * be within the adapter's range, and an adapter must already be set.
	 */
	private void playTrackAt(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem ai = (AudioItem) getListAdapter().getItem(index);
		
		if (ai != null) {
			
			if (audioService != null) {
				
	    		audioService.setPlaylist(playlist);
	    		audioService.syncPlaylist();
	    		audioService.setAutoPlay(false);
	    		
	    		// The play action and class come from the service itself, and TRACK_INDEX names
	    		// the row to play.
	    		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio97412.this, audioService.getClass());
				serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
				
				startService(serviceIntent);
				
				// Cleared so the next syncPlaybackUi writes the new track's title.
				trackTitleView = null;
		        
				// When not bound, binding with the same intent lets onServiceConnected sync the
				// UI; when bound, the sync happens at once.
				if (! serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
        	}
	
		}	
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int rowNumber,
	  long id) {
		
		// A row position plus listOffset gives the playlist index; a negative result is ignored.
		final int listIndex = listOffset + rowNumber;
	    
	    if (listIndex >= 0) {
	    	playTrackAt(listIndex);
	    }
			
		super.onListItemClick(l, v, rowNumber, id);
	}
	
	/**
	 * Stores the mode in the service, the playlist and the "REPEAT_MODE" preference, which
	 * getRepeatMode reads back; a toast appears only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
	    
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
	    
	    if (toastText != null && toastText.length() > 0) {
	        showToast(toastText);
	    }
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object, then stores it as "PLAYLIST_MODE"; getShuffleMode does not read that
	 * preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
	    
	    if (playlist != null) {
	    	playlist.setShuffleMode(shuffleMode);
	    }
	    
	    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	    
	    if (servicePlaylist != null) {
	    	servicePlaylist.setShuffleMode(shuffleMode);
	    }
	    
	    SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	    	    editor.putString("PLAYLIST_MODE", shuffleMode.name());
	    	    editor.commit();
			}
	    }
	    
	    if (toastText != null && toastText.length() > 0) {
	        showToast(toastText);
	    }
	}
	
	/**
	 * Takes the mode from the activity's playlist, then from the service, and otherwise returns
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		Playlist.ShuffleMode shuffleMode = null;
	    if (shuffleMode == null) {
	    	if (playlist != null) {
	    		shuffleMode = playlist.getShuffleMode();
	    	}
	    	else if (audioService != null) {
	    		shuffleMode = audioService.getShuffleMode();
	    	}
	    	else {
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
	    }
	    
	    return shuffleMode;
	}
	
	/** The repeat mode that setRepeatMode saved, OFF when none is. */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}
	
	/**
	 * Saves the first visible row and the pixel offset of its top. Example: row 5 scrolled 20 px
	 * up gives listIndex 5 and listTop -20, and setSelectionFromTop(5, -20) in populateList puts
	 * it back. The player state and current track are saved as well when a playlist exists.
	 */
	private void saveListPosition() {
		
		// Use the ListView's position
	    int listIndex = getListView().getFirstVisiblePosition();
		
		View listView = getListView().getChildAt(0);
		// An empty list has no child view, so the offset is 0.
		int listTop = listView == null ? 0 : listView.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putInt("listIndex", listIndex);
		    	editor.putInt("listTop", listTop);
		    	
		    	if (playlist != null) {		    	
			    	// Get the playing state of the player
			    	editor.putString("playerState", playlist.getPlayerState().name());

			    	// Get the list index of the currently playing item.
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
		    	}
		    	editor.commit();
			}
		}
	}
	
    /**
     * Keeps the share item only when the share provider is enabled, and keeps the refresh item
     * only when the playlist can be refreshed. A spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	MenuInflater inflater = getSupportMenuInflater();
        			
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareProviderEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);

	        if (item != null) {
	        	ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();

	        	if (actionProvider != null) {
	                actionProvider.setShareHistoryFileName("share_history.xml");
	                actionProvider.setShareIntent(buildShareIntent());
	        	}
	        }
        
        } else {
	        menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// A refresh started before the menu existed shows its spinner now that the item can
        	// hold it.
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

	/**
	 * Cases that leave handled false pass the item on to ThemeHelper and then to super.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
        
		switch (item.getItemId()) {
		
		case R.id.refresh:
			
			// The position is saved first so the rebuilt list comes back to the same rows.
			saveListPosition();
			
			expandPlaylist();
			
			handled = true;
			
			break;
			
		case R.id.stop:
		
			if (audioService != null) {
				// The stop intent goes to the service's own class with its stop action.
				Intent intent = new Intent(audioService.getStopAction(), null, Radio97412.this, audioService.getClass());
				startService(intent);
			}
			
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
			
		    Toast.makeText(Radio97412.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    handled = true;
		    break;
		    
		case R.id.share:
			startActivity(buildShareIntent());
			
			handled = true;
			
			break;
		}
		
		// Short-circuit order: a case handled here wins, then ThemeHelper, then the superclass.
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
    
    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Each menu item's ID is the row position and its group is the action, so
     * onContextItemSelected can find the track and the action from the item alone. Example: a long
     * press on row 3 with sharing allowed adds an item in group 4 with ID 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
              
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      
      final int listIndex = listOffset + info.position;
      
      if (playlist != null && playlist.isValidIndex(listIndex)) {
	      AudioItem ai = playlist.getItem(listIndex);
	      
	      if (ai != null) {
	    	  menu.setHeaderTitle(ai.getTitle());
	    	  menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	      } else {
	    	  menu.setHeaderTitle(R.string.audio_context_menu_title);
	      }
	      
	      // A ringtone entry is offered only on a device that hasPhoneService counts as having
	      // phone service.
	      if (ringtoneAllowed && hasPhoneService()) {        
	    	  menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	      }
	      
	      if (notificationSoundAllowed) {
	    	  menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	      }
	      
	      if (alarmSoundAllowed) {
	    	  menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	      }
	      
	      if (shareAllowed) {
	    	  menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	      }
      }
    }

    /**
     * The item ID holds the row position and the group ID selects the action. Any group not listed
     * goes straight to super, and every listed group counts as handled even when its guard blocks
     * the action.
     */
    @Override
    public boolean onContextItemSelected (android.view.MenuItem item) {
    	
    	boolean handled;
    	
    	AudioItem ai = null;
    	
    	int position = item.getItemId();
        
		if (position != -1) {
	    	final int listIndex = listOffset + position;
	    	
	    	final int group = item.getGroupId();
	    	
	    	switch (group) {
	    	
	    	case 16:
	    
	    		// Pause and stop, groups 16 and 17, act only when the row is the service's current
	    		// track in this same playlist.
	    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	    				&& playlist.isCurrentIndex(listIndex)) {
    				audioService.syncPlaylist();
    				audioService.setAutoPlay(false);
    					
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio97412.this, audioService.getClass());
    				startService(pauseIntent);
	    		}
	    		
	    		break;
	    		
	    	case 17:
	    		
	    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
	    				&& playlist.isCurrentIndex(listIndex)) {
    				audioService.syncPlaylist();
    				audioService.setAutoPlay(false);

    				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio97412.this, audioService.getClass());
    				startService(stopIntent);
	    		}
	    		
	    		break;
	    		
	    	case 1:
	    		
	    		if (ringtoneAllowed) {
		    		setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
	    		}
	    		
	    		break;
	    		
	    	case 2:
	    		
	    		if (notificationSoundAllowed) {
		    		setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		
	    		break;
	    		
	    	case 3:
	    		
	    		if (alarmSoundAllowed) {
		    		setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
	    		}
	    		
	    		break;
	    		
	    	case 4:
	    		
	    		if (shareAllowed) {
	    			Intent unifiedShareIntent = null;
	    			
	    			if (playlist != null) {
    		    		ai = playlist.getItem(listIndex);
				    	if (ai != null) {
				    		
				    		// If describeTrack gives back nothing, a line naming the app is shared
				    		// instead.
				    		String sharingTitle = describeTrack(ai);
				    		if (sharingTitle.length() == 0) {
				    			sharingTitle = getString(R.string.listening_to, ThemeHelper.getAppName(Radio97412.this, themeId));
				    		}
				    		
				    		unifiedShareIntent = new Intent(Intent.ACTION_SEND); 
				    		
				    		unifiedShareIntent.setType("text/plain"); 
				    		unifiedShareIntent.putExtra(Intent.EXTRA_TEXT, sharingTitle);
				    	}
				    	else {
			    			Toast.makeText(Radio97412.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    	}
		    		} else {
		    			Toast.makeText(Radio97412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
	    			
	    			if (unifiedShareIntent != null) {
		    			startActivity(unifiedShareIntent);
	    			}
	    		}
				
				break;
	    		
	    	case 6:
	    		
	    		if (playlist != null) {
		    		ai = playlist.getItem(listIndex);
	
			    	if (ai != null) {
			    		
			    		ai.getType().isLiveStream();
			    		
			    		trackInfoItem = ai;
						// Only the item is stored here; onPrepareDialog for the progress dialog
						// starts the actual fetch.
						showDialog(DIALOG_PROGRESS);
			    	}
		    	}
				
		    	break;
				
	    	case 11:				
				
	    		if (playlist != null) {
		    		ai = playlist.getItem(listIndex);
				
					// Groups 11 and 12 differ only in the autoplay flag, true and false, which
					// goes either to the bound cache service or, when unbound, in the DOWNLOAD
					// intent; live streams and non-cacheable items are skipped.
					if (ai != null && ai.isCacheable() && ! ai.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(ai.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
							
							startService(intent);
						}
					}
	    		}
				
				break;
				
	    	case 12:				
				
	    		if (playlist != null) {
		    		ai = playlist.getItem(listIndex);
				
					if (ai != null && ai.isCacheable() && ! ai.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(ai.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", ai.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
	    		}
				
				break;
				
	    	case 13:				
				
	    		if (playlist != null && audioCacheService != null) {
		    		ai = playlist.getItem(listIndex);
				
					if (ai != null) {
						// A download can be cancelled only through a bound cache service; no
						// intent is sent otherwise.
						audioCacheService.cancelDownload(ai.getUri());
					}
	    		}
				
				break;
				
	    	case 14:
	    		
	    		playTrackAt(listIndex);
	    		
	    		break;
	    		
	    	case 15:
	    		
	    		playTrackAt(listIndex);
	    		
	    		break;
				
	    	case 18:
	    		
	    		if (audioService != null && playlist != null) {
	    			boolean itemWasDeleted = false;
	    			
	    			// For the service's current track, the position is reset before the cached
	    			// byte count is zeroed; other tracks have their bytes zeroed only through a
	    			// bound cache service. The list redraws only when something was zeroed.
	    			boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
	    				
	    			if (isCurrentItem) {
    					audioService.syncPlaylist();
    					audioService.setAutoPlay(false);
    					audioService.resetPosition();
    					
    					if (audioCacheService != null) {
    						audioCacheService.setBytes(playlist.getUri(listIndex), 0);
    					}
    					
    					itemWasDeleted = true;
    				} else if (audioCacheService != null) {
    					audioCacheService.setBytes(playlist.getUri(listIndex), 0);
    					itemWasDeleted = true;
    				}
	    			
	    			if (itemWasDeleted) {
						BaseAdapter ba = (BaseAdapter) getListAdapter();
						if (ba != null) {				
							ba.notifyDataSetChanged();
						}
	    			}
	    		} 
	    		
	    		break;
				
	    	case 19: 				
	    		if (playlist != null) {
		    		ai = playlist.getItem(listIndex);
					if (ai != null) {	
						
						if (audioCacheService != null) {
							audioCacheService.deleteItem(ai.getUri());
						} else {
							Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", ai.getUri());
							
							startService(intent);
						}
					}
	    		}
	    		
	    		break;
						
	    	default:
    			return super.onContextItemSelected(item);
	    	}
	    	
	    	handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

    	return handled;
	}	
    
	/**
	 * Dialog 0 comes from DialogFactory. The track info dialog's OK and cancel handlers clear
	 * showingTrackInfo, and the progress dialog's cancel handler cancels the fetch and removes the
	 * dialog so the next request creates it afresh.
	 */
	@Override
 	protected Dialog onCreateDialog(int id) {
 		
 		Dialog dialog;
 		
 		switch (id) {
 		
 		case 0:
 			dialog = DialogFactory.create(this);
 			break;
 		
	  	case DIALOG_TRACK_INFO:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setTitle(R.string.track_info_dialog_title);
            alertBuilder.setView(trackInfoView);
        	alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					showingTrackInfo = false;
 				}

            });
            
            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            	@Override
				public void onCancel(DialogInterface dialog) {
 					showingTrackInfo = false;
				}

            });
            
            dialog = alertBuilder.create();
            break;
            
    	case DIALOG_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	// Cancelling the progress dialog only does something while a task is running;
                	// removeDialog makes the next showDialog call go through onCreateDialog again.
                	if (trackInfoTask != null) {
        	    		trackInfoTask.cancel(true);
        	    		trackInfoTask = null;
        	    		trackInfoItem = null;
        	            removeDialog(DIALOG_PROGRESS);
                	}
                }
            });
            dialog =  progressDialog;
            break;
            
        default:
        	dialog=  super.onCreateDialog(id);
 		}
 		
 		return dialog;
	}

	/**
	 * For the info dialog, each section is shown with its text, heading and line when its field is
	 * non-empty, or hidden with all three otherwise. For the progress dialog, this is where the
	 * fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				
				// Filled only while the dialog is meant to be showing; otherwise the views keep
				// their previous content.
				if (showingTrackInfo && trackInfoView != null) {
					
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scrollView1 = scrollView;
								// The scroll is posted so it runs after the text has been laid
								// out; scrolling straight away would happen before the content has
								// its height.
								scrollView1.post(new Runnable() {

									@Override
									public void run() {
										scrollView1.scrollTo(0, trackInfoScrollY);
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
				break;
				
			// Picks the source by item type: stream metadata for live streams, the asset file for
			// assets, and a remote fetch otherwise. Each listener closes the progress dialog,
			// clears trackInfoItem and trackInfoTask, fills the fields, sets scroll to 0 and opens
			// the info dialog.
			case DIALOG_PROGRESS:
				
				final AudioItem progressInfoItem = trackInfoItem;

				if (progressInfoItem != null) {
					
					if (progressInfoItem.getType().isLiveStream()) {
						
						trackInfoItem = progressInfoItem;
						
						// Live streams get their info from the stream's metadata.
				
						MetadataTask.MetadataListener shoutcastInfoHandler = new MetadataTask.MetadataListener() {
							
							@Override
							public void onMetadata(ShoutcastInfo info) {
								removeDialog(DIALOG_PROGRESS);
								trackInfoItem = null;
								
								// Compared by reference with ShoutcastInfo.empty(), so only that
								// exact object counts as "no metadata".
								if (info != null && info != ShoutcastInfo.empty()) {
									
						    		String newLine = System.getProperty("line.separator");
									
									// With a song title, the item title and the song are separated
									// by a blank line. Example: "Station", two separators, then
									// "Song".
									if (info.getSongTitle().length() > 0) {
										trackInfoTitle = progressInfoItem.getTitle() + newLine +
												newLine +
												info.getSongTitle();
									}
									else {
										trackInfoTitle = progressInfoItem.getTitle();
									}
								
									// Five lines: online when getStatus is non-zero and offline
									// when it is zero, then current and unique listeners, peak,
									// maximum and bitrate.
									trackInfoShoutcast =
											(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
											+ getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())  + newLine
											+ getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine
											+ getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine
											+ getString(R.string.metadata_bitrate, info.getBitrate());
								} else {
									trackInfoTitle = progressInfoItem.getTitle();
									trackInfoShoutcast = "";
								}
								
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = progressInfoItem.getDescription();
								
								trackInfoScrollY = 0;
								showingTrackInfo = true;
							
								trackInfoTask = null;
								
								showDialog(DIALOG_TRACK_INFO);
							}
							
						};
				
						MetadataTask task = new MetadataTask(shoutcastInfoHandler);
						trackInfoTask = task;
					
						task.execute(progressInfoItem.getUri());
					} else {
						
						trackInfoItem = progressInfoItem;
						
						TrackInfoListener trackInfoHandler = new TrackInfoListener() {
							
							@Override
							public void onTrackInfo(TrackInfo info) {
								removeDialog(DIALOG_PROGRESS);
								trackInfoItem = null;
								
								trackInfoTitle = progressInfoItem.getTitle();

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
								trackInfoDescription = progressInfoItem.getDescription();
								
								trackInfoScrollY = 0;
								showingTrackInfo = true;
							
								trackInfoTask = null;
								
								showDialog(DIALOG_TRACK_INFO);
							}
							
						};
						
						if (progressInfoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
							trackInfoTask = task;
							try {
								
								String assetFilename = progressInfoItem.getUri();

							    // Assets are opened relative to the playlist folder when it is
							    // non-empty, so folder "music" with "a.mp3" opens "music/a.mp3".
							    // A playlist still loading uses the folder it is built with.
							    String assetFolder = playlist != null ? playlist.getFolder() : "Radio97412/radio_playlist_464585_378700_97412";
							    if (assetFolder != null && ! "".equals(assetFolder)) {
							    	assetFilename = assetFolder + "/" + assetFilename;
							    }
								
								// openFd throws IOException when the asset isn't there; the catch
								// block still shows a dialog with only the title and description.
								task.execute(getAssets().openFd(assetFilename));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								
					    		if (handler != null) {
					    			// Posted so the dialog changes run after onPrepareDialog has
					    			// returned.
					    			handler.post(new Runnable() {
					    				
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											
											trackInfoItem = null;
											trackInfoTask = null;
											
											trackInfoTitle = progressInfoItem.getTitle();

											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										
											trackInfoShoutcast = "";
											trackInfoDescription = progressInfoItem.getDescription();
											
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											
											showDialog(DIALOG_TRACK_INFO);
										}
									});
					    		}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoHandler);
					
							trackInfoTask = task;
							
							task.execute(progressInfoItem.getUri());
						}
					}

				} else {	
	    			
	    			// A progress dialog with no item to fetch is closed on the next pass through
	    			// the handler, with an error toast.
	    			if (handler != null) {
		    			handler.post(new Runnable() {
	
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
								
								Toast.makeText(Radio97412.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
							
		    			});
	    			}
				}
				
				break;
		}
	}
	
	/**
	 * IDs 2 and 3 follow ID 0, which onCreateDialog hands to DialogFactory.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing telephony manager counts as having phone service; otherwise any phone type other
	 * than NONE does.
	 */
	private boolean hasPhoneService() {
		
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    return telephonyService == null ||
	    	   telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * a ringtone needs phone service while notification and alarm sounds don't. SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int listIndex, int ringtoneType) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(listIndex)) {
					ai = playlist.getItem(listIndex);
				}
		
				if (ai != null) {
					if (ai.getType().isLiveStream()) {
				    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				    	Intent intent = new Intent(Radio97412.this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", ai);
					    intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					    startService(intent);
					} else {
				    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
			    }
			    else {
			    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value
	 * throws.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
	
		String label;
		
		switch(ringtoneType) {
		
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return label;
	}
	
	/**
	 * While the service is active, the text is "listening to" plus the now-playing text, unless
	 * that text is the no_track string, followed by the current item's URI if it is shareable.
	 * Otherwise the playlist's current track is described, and with nothing found the app name is
	 * used.
	 */
	private Intent buildShareIntent() {
		
		StringBuilder sharingTitle = new StringBuilder();
		
		if (audioService != null && audioService.isActive()) {
			String streamTitle = audioService.getNowPlayingText();
			if (streamTitle != null && streamTitle.length() > 0 && ! streamTitle.equals(getString(R.string.no_track))) {
				sharingTitle.append(getString(R.string.listening_to, streamTitle));
			}
			AudioItem ai = audioService.getCurrentItem();
			if (ai != null && ai.hasShareableUri()) {
				if (sharingTitle.length() > 0) {
					sharingTitle.append(" ");
				}
				sharingTitle.append(ai.getUri());
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		// A current index of -1 means no track is selected, so this branch is skipped.
    		sharingTitle = new StringBuilder(describeTrack(playlist.getCurrentItem()));
    	}
		
		if (sharingTitle.length() == 0) {
			sharingTitle.append(getString(R.string.listening_to, ThemeHelper.getAppName(Radio97412.this, themeId)));
		}
		
		Intent unifiedShareIntent = new Intent(Intent.ACTION_SEND); 
		
		unifiedShareIntent.setType("text/plain"); 
		unifiedShareIntent.putExtra(Intent.EXTRA_TEXT, sharingTitle.toString());
		
		return unifiedShareIntent;
	}

	/**
	 * Builds the title with whichever of artist, album and year are present, in parentheses, then
	 * adds a shareable URI. Example: title "Song", artist "A", album "B" and no year gives "Song
	 * (A, B)". Without a title only the URI is used, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem ai) {
		
		String trackDescription = "";
		
		if (ai != null) {
			trackDescription = ai.getTitle();
			if (trackDescription != null && trackDescription.length() > 0) {
				
				String artist = ai.getArtist();
				String album = ai.getAlbum();
				String year = ai.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}				
					}
			        else if (hasAlbum) {
			        	trackDescription += album;
			        	if (hasYear) {
			        		trackDescription += ", " + year;
			        	}
			        }
			        else if (hasYear) {
			        	trackDescription += year;
			        }
					trackDescription += ")";
				}
				
				if (ai.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += ai.getUri();
				}
			} else {
				String url = ai.getUri();
				if (url != null && url.length() > 0) {
					trackDescription = ai.getUri();
				} else {
					trackDescription = "";
				}
			}
		}
		
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, or 0 with no
	 * playlist. Previous and next go through the service while it plays this playlist, and
	 * otherwise only move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
		    	if (audioService != null) {
		    		
		    		audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
		    		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		playIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		playIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
		    		startService(playIntent);
				}
			}
			else if (id == R.id.pause) {
		    	if (audioService != null) {
	        		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        		startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
		    	if (audioService != null) {
		    		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null) {				
						ba.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio97412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);					
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null) {				
						ba.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio97412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two shuffle modes and confirms with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));					
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				
				// Cycles the stored mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to
				// OFF.
				Playlist.RepeatMode repeat = getRepeatMode();
			
				switch (repeat) {
					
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
	 * Before the menu exists, the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner once the refresh item is there.
	 */
	private void showRefreshProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The flag is cleared even without a menu item, so a deferred start doesn't show a spinner
	 * once the work is already done.
	 */
	private void hideRefreshProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. It rewrites the title only while
	 * trackTitleView is null, shows the position, restarts the once-a-second ticker while playing,
	 * and sets the play and pause buttons.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.isActive()) {
			    
			    if (trackTitleView == null) {
			    	setTrackTitle(audioService.getNowPlayingText());
			    }
	        	
	    		int position = audioService.getPosition();
	            if (position != -1) {
	        		setTimeText(TimeFormatter.format(position));
	            }
	            else {
	        		setTimeText("0:00");
	            }
	            
	            if (audioService.isPlaying() && currentTimeView != null) {
	                // Removing first keeps only one update chain queued; a second chain would
	                // update twice a second.
	                currentTimeView.removeCallbacks(positionUpdater);
	                currentTimeView.postDelayed(positionUpdater, 1000);
	            }
			}
			else {
				setTimeText("0:00");
			}
			
            updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/** Hands the new playlist to the service, carrying over the service's current track. */
	private void updateAudioPlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Every path below that reaches setPlaylist has first called resetSeed on a
				// non-null service playlist.
				Playlist.resetSeed();
				// If the service's playlist equals the activity's current one, the index is not
				// carried over. If it isn't even the same playlist as the new one, the method
				// returns and the service keeps its own list.
				if (! servicePlaylist.isEqualTo(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item actually
					// playing. Otherwise the playing item is looked up in the new playlist, first
					// by item and then by URI. Example: a track moved from index 2 to 4 by the
					// expansion is found at 4.
					if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
					// -1 or any out-of-range index leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes on the service's playback state so its rows show the
				// right state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	private boolean isCachedFileAvailable(String uri) {
		// False without a bound cache service or with a null or empty URI; otherwise true only if
		// a file exists at the cache service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
	
	private void stopBlinking() {
		// Does nothing when the time view hasn't been looked up yet; otherwise it stops the timer
		// and leaves the time visible.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			// The seek bar is looked up if onStop cleared it, then set to 0 together with the time
			// text.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/** Timer to blink the current position textview when it is paused. */
	private BlinkTimer blinkHelper;
	
    /**
     * Just update the current time, not the playlist or album art.
     */
    private Runnable positionUpdater;
    
    /**
     * Asks the manager to load the saved playlist file, passing the maximum age through unchanged;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
		
	    Intent intent = new Intent("com.selrinex.Radio97412.PlaylistManager.action.LOAD", null, this, Radio97412_PlaylistManager.class);
	    intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97412_playlist.json");
	    intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(intent);
	}
	
	private void savePlaylist() {
		
	    final Intent intent = new Intent("com.selrinex.Radio97412.PlaylistManager.action.SAVE", null, this, Radio97412_PlaylistManager.class);
	    intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97412_playlist.json");
	    // The playlist goes to the manager as its static current playlist, not as an intent extra,
	    // and is set before the SAVE intent is started.
	    Radio97412_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}

	private void updatePlayButtons(boolean isPlaying) {
		
		// Pause shows only while the service is playing this playlist. Example: another playlist
		// playing gives isPlaying true but isHidden false, so play stays visible.
		boolean isHidden = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isHidden) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isHidden) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
	private void showToast(String message) {

	    // Empty or null messages are dropped, and one toast is created on first use and reused
	    // afterwards.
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
	
    private void setTimeText(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
	}
    
    private void setTrackTitle(String title) {
    	// statusText is recorded even when the view can't be found, so the text still goes into
    	// saved state.
    	statusText = title;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}
    
    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes set the
     * buttons, the blink and the seek bar, and end by redrawing the list; position, now-playing
     * text and error broadcasts update the time or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		    	
		@Override
		public void onReceive(Context context, Intent intent) {
				
			// Use an if/else if block to check what the action of the Intent is.
			String action = intent.getAction();
			
			boolean isCurrentPlaylist = isPlayingThisPlaylist();
			
			if (isCurrentPlaylist) {
		    	
		    	if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
		    		
		    		String playerStateString = intent.getStringExtra("com.selrinex.extra.STATE");
		    		intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
		    		// valueOf throws unless the STATE extra is the exact name of a PlaybackState.
		    		AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
					
		    		switch (playerState) { 
                    	
                    	case Preparing:
                            
                    		if (audioService != null) {
                    			setTrackTitle(audioService.getNowPlayingText());
                    		}

                            updatePlayButtons(true);
                            
                            stopBlinking();
		                    
                            if (seekBar != null) {
                            	seekBar.setProgress(0);
                            }
                            
                            setTimeText("0:00");
                    		break;
                   
                    	case Stopped:
                        
                    		resetSeekBar();
		                    
                            updatePlayButtons(false);
                            
                            stopBlinking();
                            
                            // The title is blanked when a track stops, except when it already
                            // shows the no_track text.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            	setTrackTitle("");
                            }
                    		break;
                    	
                    	case Playing:
                    		
                    		syncPlaybackUi();
                            
                            updatePlayButtons(true);
                            
                            stopBlinking();
                            break;
                    	
                    	// Paused shows the play button and starts the blink; onServiceConnected
                    	// restarts the blink after a rebind.
                    	case Paused:
                    		
                            updatePlayButtons(false);
                            
                            startBlinking();
                    		
                            break;
                            
                    	default:
                    		break;
		    		}
		    		
		    		BaseAdapter ba = (BaseAdapter) getListAdapter();
					if (ba != null) {				
						ba.notifyDataSetChanged();
					}
		    	}
		    	else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
		    		
		        	if (seekBar == null) {
		        		seekBar = (SeekBar) findViewById(R.id.seekbar);
		        	}
		        	if (seekBar != null) {
		        		// A missing SEEK_POSITION extra counts as 0, which shows "0:00" via
		        		// TimeFormatter.
		        		int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
		        		seekBar.setProgress(seekPosition);
		        		setTimeText(TimeFormatter.format(seekPosition));
		        	}
		        	else {
		        		int seekPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
		        		setTimeText(TimeFormatter.format(seekPosition));
		        	}
		    	}
		    	else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		
		    		String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
		    		// Empty text becomes the no_track string. Non-empty text arriving while the
		    		// service is stopped blanks the title, unless the title already shows
		    		// no_track.
		    		if (text == null || text.length() == 0) {
		    			text = getString(R.string.no_track);
		    		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
		    			text = "";
		    		}
		    		setTrackTitle(text);
		    	}
		    	else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
		    		
		    	}
		    	else if ("com.selrinex.broadcast.ERROR".equals(action)) {
		    			    		
		    		String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
		    		// A non-null error message replaces the title; a null one changes nothing.
		    		if (error != null) {
		    			setTrackTitle(error);
		    		}
		    	}
			}
			
		}
    	
    }
}
