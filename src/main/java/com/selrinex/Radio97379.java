/*
 * Shows the station's playlist in a list and controls playback of its items through a bound
 * AudioService, with cache and download actions routed to AudioCacheService. The playlist is
 * either built from resource arrays in onCreate or, when it can be expanded, loaded, expanded and
 * saved by Radio97379_PlaylistManager, which reports back through PlaylistManagerReceiver
 * broadcasts. Each new playlist is pushed into the service with setPlaylist followed by
 * syncPlaylist, and the UI (title, time, seek bar, play/pause buttons) follows the service through
 * AudioServiceReceiver and updatePlaybackUi. onStart binds the service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so the two must stay paired. The
 * freshStart flag lets the first track start automatically once, in whichever of refreshList or
 * onServiceConnected first has both a playlist and a bound service.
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
 * An activity that displays a list of playable audio items and controls
 * their playback through the AudioService.
 */
public class Radio97379 extends SherlockListActivity
	implements
		View.OnClickListener
{
	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
	 * unregistered in onStop; setAsRingtone starts that service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive (Context context, Intent intent) {
	        final String action = intent.getAction ();
	        if (! "com.selrinex.SetRingtoneService.RINGTONE_SET".equals (action)) {
	        	"com.selrinex.SetRingtoneService.ERROR".equals (action);
	        }
	    }
	} // SetRingtoneReceiver
	
	/**
	 * Background pass over the playlist that brings AudioCacheService entries in line with the
	 * files on disk and, when the audio service is bound, with its playback state. doInBackground
	 * returns true when any entry was changed, and onPostExecute then redraws the list; onStop
	 * cancels the task and drops it.
	 */
	final class CacheRefreshTask extends AsyncTask <Void, Void, Boolean> {
		/**
		 * Read by doInBackground and onPostExecute without a null check, so it has to be assigned
		 * before execute is called.
		 */
		Radio97379 activity;

		@Override
        protected Boolean doInBackground (Void... params) {
			// Set to true by every setSaved or setState call below, so the list is redrawn only
			// when some cache entry actually changed.
			boolean changed = false;
			
			// Both the playlist and a bound cache service are needed; otherwise the task returns
			// false and nothing is redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean enableCaching = CacheSettings.isCacheEnabled ();
				boolean autoDownload = CacheSettings.isAutoDownload ();
				
				if (activity.audioService != null) {
					// Scan through playlist to see which items are cached.
					boolean playlistActive = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());
					// When the service is playing a different playlist, a placeholder item is
					// compared against instead of the service's item, so no row of this list is
					// taken as the active one.
					AudioItem activeItem = playlistActive
										 ? activity.audioService.getCurrentItem ()
										 : AudioItem.empty ();
					int n = activity.playlist.size ();
                    // isCancelled is checked on every item so that cancel(true) from onStop ends a
                    // long scan early.
                    for (int i = 0; i < n  && !isCancelled (); ++i) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null) {
                            String uri = item.getUri ();
	                        boolean isActiveItem = item.isSameAs (activeItem);
	                        
	                        // Only items the cache already knows about are reconciled; unknown
	                        // uris are left alone here.
	                        if (activity.audioCacheService.hasItem (uri)) {
	                        	CacheItem cacheItem = activity.audioCacheService.getItem (uri);
	                        	// A complete entry is marked as not saved when caching is turned
	                        	// off or its file no longer exists. For example, with caching on
	                        	// but the cached file deleted, exists() is false and setSaved(uri,
	                        	// false) runs.
	                        	if (cacheItem.isComplete ()
	                                && (! enableCaching || ! (activity.audioCacheService != null && uri != null && uri.length () > 0 && new File (activity.audioCacheService.getFilePath (uri)).exists ()))) {
	                                activity.audioCacheService.setSaved (uri, false);
	                                changed = true;
	                            }
	                            CacheItem.CacheState cacheState = cacheItem.getState ();
	                            // Queued entries are started when auto-download is on, with the
	                            // same flag values the context menu's group 12 passes, that is
	                            // without autoplay.
	                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
	                            	// Don't auto-download Shoutcast streams.
	                            	if (item.isCacheable () && ! item.getType ().isLiveStream ()) {
	                            		activity.audioCacheService.downloadItem (item.getUri (), false, false);
	                            	}
	                            }
	                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
	                        		// A PLAYING or STREAMING mark on any entry other than the
	                        		// service's current item of this playlist is stale and is
	                        		// reset to STOPPED.
	                        		if (! playlistActive || ! isActiveItem) {
		                               	activity.audioCacheService.setState (uri, CacheItem.CacheState.STOPPED);
		                               	changed = true;
		                            }
	                            }
	                        }
	                        // The active item takes its state from the service: STREAMING or
	                        // PLAYING while playing, PAUSED while paused, and no change otherwise.
	                        // This runs after the reset above, which never touches the active
	                        // item.
	                        if (playlistActive && isActiveItem) {
	                        	if (activity.audioService.isPlaying ()) {
	                        		if (activity.audioService.isStreaming ()) {
	                        			activity.audioCacheService.setState (uri, CacheItem.CacheState.STREAMING);
		                        		changed = true;
	                        		}
	                        		else {
	                        			activity.audioCacheService.setState (uri, CacheItem.CacheState.PLAYING);
		                        		changed = true;
	                        		}
	                        	}
	                        	else if (activity.audioService.isPaused ()) {
	                        		activity.audioCacheService.setState (uri, CacheItem.CacheState.PAUSED);
	                        		changed = true;
	                        	}
	                        }
                        }
                    }
				}
				else {
					// Without the audio service, only the cached files are checked.
					int n = activity.playlist.size ();
                    for (int i = 0; i < n  && !isCancelled (); ++i) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null) {
                            String uri = item.getUri ();
                            if (activity.audioCacheService.hasItem (uri)) {
	                        	CacheItem cacheItem = activity.audioCacheService.getItem (uri);
	                        	// Same on-disk check as above, but without a bound audio service
	                        	// no playback state is updated.
	                        	if (cacheItem.isComplete ()) {
		                            if (! enableCaching || ! (activity.audioCacheService != null && uri != null && uri.length () > 0 && new File (activity.audioCacheService.getFilePath (uri)).exists ())) {
		                                activity.audioCacheService.setSaved (uri, false);
		                                changed = true;
		                            }
	                        	}
	                        }
                        }
                    }
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			// Boxed for AsyncTask and unboxed again in onPostExecute.
			return new Boolean (changed);
		} // doInBackground
		
		protected final void onPostExecute (Boolean result) {
			// A cancelled task or one that changed nothing leaves the adapter alone.
			if (! isCancelled () && result) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter ();
                if (adapter != null)
                    adapter.notifyDataSetChanged ();
            }
        }
		
		protected final void onCancelled () {
        }
	} // CacheRefreshTask
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once per instance.
	 */
	int themeId = -1;
	
    private static boolean active = true;
    /**
     * Created once and shared by every instance of this activity; onCreate asks it to resolve the
     * "list" entry for the action bar.
     */
    private static ThemeHelper.ThemeResolver sharedHelper = new ThemeHelper.ThemeResolver ();
    
    /**
     * The playlist this list shows; it is replaced by the manager's instance on PLAYLIST_LOADED
     * and PLAYLIST_EXPANDED, or by the service's copy when that one matches.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    
    // Audio player controls
    private ImageButton playButton,
    					pauseButton,
    					stopButton;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    
    private TextView trackTitleView;
    private ImageView albumArtView;
    
    // The starting player type
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume, then cleared.
     */
    private Parcelable listState;
    
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    
    /**
     * True only when onCreate had no saved state; cleared after the first automatic playTrack(0)
     * check.
     */
    private boolean freshStart;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * shows the progress and the flag is cleared.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by the playlist manager; it controls loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    
    /**
     * Null until the menu is created, and null when the refresh item was removed;
     * showRefreshProgress and hideRefreshProgress check it.
     */
    private MenuItem refreshMenuItem;
    
    // Used to disable menu items shown in the current context
    private boolean ringtoneMenuEnabled = false,
    				notificationMenuEnabled = false,
    				alarmMenuEnabled = false,
    				shareMenuEnabled = true,
    				shareProviderEnabled = false;
    
    /**
     * Content view of track info dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved and restored across recreation and reset to 0
     * whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by dialog 2; they are filled by the track info listeners and saved in the
     * bundle, and empty or null ones hide their section.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched; non-null from the context menu choice until a listener or
     * a cancel clears it, and saved so a recreated activity can tell a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata or track info task, cancelled from the progress dialog's cancel listener
     * and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is showing; the OK button and cancel clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and compared against the no_track text by the receiver.
     */
    private String statusText;
    
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call made before the connection arrives, so onStart does
     * not bind a second time; onStop clears both flags only when the service was bound.
     */
    private boolean serviceBound = false,
    				serviceBinding = false;
    
    /**
     * Bound through cacheConnection; most cache actions here fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;
    
    // Blinks the current time view while playback is paused
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible. It is started when playback
     * pauses on this playlist, and showTimeView stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer (new Runnable () {
		public final void run () {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility (View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility (View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
    
    /**
     * Created with the activity on the main thread, so runnables posted to it update dialogs there
     * after the current callback returns.
     */
    private final Handler handler = new Handler ();
    
    // Offset added to list positions to get playlist indices
    private int positionOffset;
    
    private CacheLoadTask activeLoader;
    
    // Display rotation at creation time
    private int displayRotation = -1;
        
	// Monitors the state of the connection to the playback service.
    private ServiceConnection audioConnection = new ServiceConnection () {

		// Runs when the bind from onStart or playTrack completes: UI first, then the pause blink,
		// then the playlist is reconciled with whatever the service already holds.
		public final void onServiceConnected (ComponentName name, IBinder service) {
			// The binder is expected to be the ServiceBinder that AudioService returns; any other
			// binder would fail the cast.
			audioService = (AudioService) ((ServiceBinder) service).getService ();
			serviceBound = true;
			
			// updatePlaybackUi does nothing until this activity's playlist is the service's, so a
			// service holding another playlist leaves the controls untouched here.
			updatePlaybackUi ();
			
			if (audioService != null) {
				if (isPlaylistActive ()) {
	    			// A service already paused on this playlist makes the time view blink right
	    			// away, as the Paused broadcast would.
	    			if (audioService.getState () == AudioService.PlaybackState.Paused) {
	    				if (blinker != null)
	                		blinker.start ();
	    			}
				}
			}
			
			if (playlist != null && audioService != null) {
				// If the service instance is holding a playlist, compare it with ours.
				Playlist copy = audioService.getPlaylist ();
				// A non-empty service playlist is kept and the activity switches to the service's
				// Playlist object when matches() accepts it, so an ongoing session keeps its
				// position and state.
				if (copy != null && copy.size () != 0) {
					boolean adoptPlaylist = playlist.matches (copy);
					if (adoptPlaylist) {
						// From here the activity and the service work on the same Playlist
						// reference, and the adapter is pointed at it as well.
						playlist = copy;
                        
                        audioService.syncPlaylist ();
                        audioService.setAutoPlay (false);
					
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter ();
						if (adapter != null) {
							adapter.setPlaylist (copy);
						}
					}
				}
				else {
					// Store the current playlist in the audio service
					audioService.setPlaylist (playlist);
					// A null or empty service playlist is replaced by this activity's playlist.
					audioService.syncPlaylist ();
                    audioService.setAutoPlay (false);
				}
				
				// The first track of a fresh launch is started here because playTrack needs the
				// bound service, when the service is stopped or is paused on a different playlist,
				// as in refreshList. The flag is cleared so a later reconnect does not restart
				// playback.
				if (freshStart) {
					// Starts track 0 only when the service is stopped, or is paused on a different
					// playlist; a service paused on this playlist is left to resume.
					boolean playlistActive = playlist.isSamePlaylist (audioService.getPlaylist ());
	                if (audioService.isStopped ()
	                	|| (audioService.isPaused () && ! playlistActive)) {
	                    playTrack (0);
	                }
					freshStart = false;
				}
			}
		} // onServiceConnected
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected (ComponentName name) {
			serviceBound = false;
		}
    };
	
	// Monitors the state of the connection to the cache service.
	private ServiceConnection cacheConnection = new ServiceConnection () {

		// Keeps the cache service reference for the cache task and the context menu actions.
		public final void onServiceConnected (ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService ();
			cacheBound = true;
			
			audioCacheService.requestItem ("Radio97379_cache.dat");
		} // onServiceConnected
		
		public final void onServiceDisconnected (ComponentName name) {
			// activeLoader is dropped with the connection.
			cacheBound = false;
			activeLoader = null;
		}
    };
			
	/**
	 * Hands instance to the bound service while keeping the service's current track selected. If
	 * the service's playlist differs from this activity's and comes from another source, the
	 * service keeps its own and nothing changes. Otherwise the service's current item is looked up
	 * in instance and its playback state is copied. Callers pass the playlist field, so isEqualTo
	 * compares the service copy against instance itself.
	 */
	private void applyPlaylistToService (Playlist instance) {
    	if (audioService != null && instance != null) {
	    	Playlist copy = audioService.getPlaylist ();
	    	if (copy != null) {
	    		// The shuffle seed is reset before the playlists are compared.
	    		Playlist.resetSeed ();
	    		if (! copy.isEqualTo (playlist)) {
	    			// Keep the service copy unless both come from the same source
	    			if (! copy.isSamePlaylist (instance)) {
	    				return;
	    			}
	
	    			// Keep the service's current track selected in the new playlist
	    			int newIndex = copy.getCurrentIndex ();
	    			// Otherwise the service's item is searched in the new instance, by item and
	    			// then by uri. For example, if the service copy has no current index (-1) and
	    			// the playing stream is found only by uri at index 5 of instance, newIndex
	    			// becomes 5.
	    			if (newIndex == -1 || ! AudioItem.areSame (copy.getItem (newIndex), audioService.getCurrentItem ())) {
	    				AudioItem serviceItem = audioService.getCurrentItem ();
	    				if (serviceItem != null) {
	    					newIndex = instance.indexOf (serviceItem);
	    					if (newIndex == -1) {
	    						// Find it by its uri
	    						newIndex = instance.indexOfUri (serviceItem.getUri ());
	    					}
	    				}
	    				else {
	    					newIndex = -1;
	    				}
	    			}
	    			
	    			// An index that is still -1 or out of range leaves the current index of
	    			// instance as it was.
	    			if (instance.isValidIndex (newIndex)) {
	    				instance.setCurrentIndex (newIndex);
	    			}
	    		}
				
				// Copied so the list can show the service's playing or paused state on the new
				// instance.
				instance.setPlaybackState (audioService.getState ());
		    }
    		
	    	// Reached both after the merge and when the service held no playlist; syncPlaylist
	    	// follows setPlaylist, as everywhere else here.
	    	audioService.setPlaylist (instance);
			audioService.syncPlaylist ();
    	}
    }
	
	/**
	 * Called on every playing, preparing and stopped state and from onStop, so the time stays
	 * visible once playback is no longer paused. Nothing happens, not even stopping the blink,
	 * while the time view has not been looked up.
	 */
	private void showTimeView () {
    	if (blinker != null) {
    		if (currentTimeView != null) {
	    		blinker.stop ();
	        	currentTimeView.setVisibility (View.VISIBLE);
    		}
    	}
	}
    
    /**
     * The seek bar is looked up lazily because onStop drops the reference.
     */
    private void resetSeekBar () {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById (R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress (0);
    	}
    	setTimeText ("0:00");
    }
    
    /**
     * Invoked by the Android framework when this Activity is initially created.
     * @param savedInstanceState The instance state saved by the previous activity before it was destroyed.
     */
    public void onCreate (Bundle savedInstanceState) {
    	// Order matters: the content view is set before any lookup, the controls stub is inflated
    	// before the buttons are found, and the saved fields are read before the playlist is
    	// loaded.
    	super.onCreate (savedInstanceState);
    	
    	setContentView (R.layout.audio_list);
    	
		// The controls layout goes into a ViewStub; with NO_ID the inflated root keeps the id from
		// its own layout.
		ViewStub musicControls = (ViewStub) findViewById (R.id.music_controls);
		if (musicControls != null) { 
			musicControls.setLayoutResource (R.layout.radio_controls);
			musicControls.setInflatedId (View.NO_ID);
			View inflated = musicControls.inflate ();
			if (inflated == null) {
				// With nothing inflated the stub is hidden so it takes no space.
				musicControls.setVisibility (View.GONE);
			}
			else {
				TextView musicTitle = (TextView) inflated.findViewById (R.id.track_title);
				if (musicTitle != null) {
					try {
						// If the color string cannot be parsed, the title keeps its layout color.
						musicTitle.setTextColor (ColorParser.parse ("#bebebe"));
					}
					catch (IllegalArgumentException iae) {
					}
				}
			}
		}
		
		// The buttons exist only when the controls layout was inflated, so each is null-checked
		// before this activity becomes its click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
            playButton.setOnClickListener (this);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
            pauseButton.setOnClickListener (this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById (R.id.stop);
		}
		if (stopButton != null) {
            stopButton.setOnClickListener (this);
		}
		
		// Resolved once per instance; onStart reuses themeId for the action bar.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId ((Context) this);
		}
		
		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null) {
			ThemeHelper.setupActionBar (
				actionBar,
				false,
				sharedHelper.resolve (this, "list"));
			ThemeHelper.applyTheme (this, actionBar, themeId);
		}
		
		// Becomes true when the bundle shows a track info fetch was running, which makes the load
		// below accept a playlist of any age.
		boolean apply = false;
    	ListView listView = getListView ();
    	registerForContextMenu (listView);
    	
    	// Keys match those written by onSaveInstanceState.
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
			if (trackInfoItem != null) {
				apply = true;
			}
			
    		trackTitle = savedInstanceState.getString ("TrackInfoTitle");
    		trackAlbum = savedInstanceState.getString ("TrackInfoAlbum");
    		trackArtist = savedInstanceState.getString ("TrackInfoArtist");
    		trackYear = savedInstanceState.getString ("TrackInfoYear");
    		trackShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
    		trackDescription = savedInstanceState.getString ("TrackInfoDescription");
    		
    		trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
    		
    		statusText = savedInstanceState.getString ("StatusText");
    		if (statusText != null) {
    			// setTrackTitle also stores the text in statusText again.
    			setTrackTitle (statusText);
    		}
    		
    		startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
    	}
    	
    	// A restored instance never auto-starts playback.
    	freshStart = savedInstanceState == null;
    	
    	// If the manager is already loading or expanding, its broadcast delivers the playlist
    	// later, so neither path below runs.
    	if (! Radio97379_PlaylistManager.isLoadingOrExpanding (this)) {
	    	playlistExpandable = Playlist.isExpandable (this, R.array.Radio97379_track_types, R.array.Radio97379_track_files);
	    	if (playlistExpandable) {
	    		// needRefreshAction keeps the refresh item in the menu. In the normal case the
	    		// load accepts a saved playlist up to 86,400,000 ms, that is 24 hours, old.
	    		needRefreshAction = true;
	    		
	    		// Accept a playlist of any age while track info is being restored.
	    		loadPlaylist (! showingTrackInfo && ! apply ? 86400000L : 0L);
	    	}
	    	else {
	    		// Non-expandable playlists are built directly from the track resource arrays. At
	    		// this point neither playlist nor audioService is set, so currentPlaylistMode
	    		// yields SEQUENTIAL.
	    		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this)
		    		.setFolder ("Radio97379/radio_playlist_464585_378700_97379")
		    		.setResources (this, R.array.Radio97379_track_files, R.array.Radio97379_track_titles, R.array.Radio97379_track_descriptions, R.array.Radio97379_track_types)
		            .setLoadMode (Playlist.LoadMode.AUTOMATIC)
		    		.setShuffleMode (currentPlaylistMode ())
		    		.setRepeatMode (Playlist.RepeatMode.OFF)
		    		.setOwner (getClass ().getName ());
    	
	    		playlist = builder.build ();
	    	
	    		// The adapter is set now; auto-play waits for onServiceConnected, because the
	    		// service is not bound yet.
	    		refreshList (listView);
	    	}
    	}
    	else {
    		// A fresh launch recomputes the flags while the manager works; a restored instance
    		// keeps the values from its bundle.
    		if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable (this, R.array.Radio97379_track_types, R.array.Radio97379_track_files);
    		
    		if (Radio97379_PlaylistManager.isExpanding (this)) {
		    	// The playlist manager is still working
		    	showRefreshProgress ();
	    	}
    	}
    	
    	// Default the volume control keys to controlling
    	// the music stream.
    	setVolumeControlStream (AudioManager.STREAM_MUSIC);
    	
    	LifecycleHelper.onCreate (this, (LinearLayout) findViewById (R.id.contentLayout));
    	
    	ActivityHelper.init (this);
    	
    	// Initialize the display rotation
		Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		// getRotation returns one of the Surface rotation constants.
		if (display != null) {
			displayRotation = display.getRotation ();
		}
    } // onCreate
    
    /**
     * Invoked by the Android framework when the Activity is started. In response, the Activity
     * connects to the audio service and registers broadcast receivers for
     * playback, ringtone and playlist broadcasts.
     */
    protected void onStart () {
    	// Binds the audio service and registers the receivers; onStop undoes each step, so every
    	// registration here must have a matching unregister there.
    	super.onStart ();
    	LifecycleHelper.onStart (this);
        
        ThemeHelper.applyActionBarTheme (getSupportActionBar (), themeId);
    	
    	streamType = PodcastPreferences.getPlayMode (this);
    	
    	// The PLAYER_TYPE extra carries the same value, 3, that the play button sends.
    	if (! serviceBound && ! serviceBinding) {
    		serviceBinding = true;
			Intent intent = new Intent ("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
    	
		// Each receiver is created only when null; onStop unregisters it and sets it back to null,
		// so start and stop stay paired across restarts.
		if (audioServiceReceiver == null) {
			IntentFilter filters = new IntentFilter ("com.selrinex.broadcast.STATE_CHANGED");
			filters.addAction ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction ("com.selrinex.broadcast.POSITION_CHANGED");
        	filters.addAction ("com.selrinex.broadcast.TRACK_CHANGED");
			filters.addAction ("com.selrinex.broadcast.ERROR");
			filters.addCategory (Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null) {
				registerReceiver (audioServiceReceiver, filters);
			}
		}
    	
    	if (ringtoneReceiver == null) {
            IntentFilter filters = new IntentFilter ("com.selrinex.SetRingtoneService.RINGTONE_SET");
            filters.addAction ("com.selrinex.SetRingtoneService.ERROR");
            filters.addCategory (Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null) {
                registerReceiver (ringtoneReceiver, filters);
            }
        }

		if (playlistReceiver == null) {
	    	IntentFilter filters = new IntentFilter ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filters.addAction ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filters.addAction ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filters.addAction ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filters.addAction ("com.selrinex.Radio97379.PlaylistManager.broadcast.ERROR");
	        filters.addCategory (Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver ();
	        if (playlistReceiver != null) {
		        registerReceiver (playlistReceiver, filters);
	        }
		}
    	
    	// Does nothing until the service is bound and holding this playlist; onServiceConnected
    	// calls it again.
    	updatePlaybackUi ();
    } // onStart
    
    protected void onRestart () {
    	super.onRestart ();
    	
    	// After a restart an expandable playlist picks up what the manager finished meanwhile: an
    	// EXPANDED status runs expandPlaylist, and a SAVED one reloads the file with the 24-hour
    	// limit.
    	if (playlistExpandable) {
	    	LifecycleHelper.onRestart ();
	    	PlaylistStatus status = Radio97379_PlaylistManager.getStatus (this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist ();
    		}
    		else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist (86400000L);
    		}
    	}
    }
    
    protected void onResume () {
    	super.onResume ();
    	
    	// Applied once, after the list has its adapter again, and then dropped so later resumes
    	// keep the user's scroll.
    	if (listState != null) {
	    	getListView ().onRestoreInstanceState (listState);
	    	listState = null;
    	}
    	
    	LifecycleHelper.onResume (this);
    }
    
    public void onBackPressed () {
    	LifecycleHelper.onBackPressed (this);
    	super.onBackPressed ();
    }
    
    protected void onPause () {
    	LifecycleHelper.onPause (this);
    	super.onPause ();
    	
    	// The scroll position is stored on every pause so refreshList can restore it later.
    	savePlaybackPosition ();
    	
    	retainingConfig = false;
    }
    
    protected void onUserLeaveHint () {
    	AudioService service = audioService;
    }
    
    /**
     * Order: save an expandable playlist unless the manager is already saving or expanding, cancel
     * the cache task, unbind, unregister the receivers, drop cached views, then stop the blink and
     * the progress updater.
     */
    protected void onStop () {
    	super.onStop ();
    	
    	// If the current playlist type can expand, save it before going away.
		if (playlistExpandable) {
			if (! Radio97379_PlaylistManager.isSavingOrExpanding (this)) {
				savePlaylist ();
			}
		}
		
		// cancel(true) makes the loops in doInBackground stop at their next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel (true);
			cacheTask = null;
		}

		// Unbinding only happens when the connection arrived; both flags are reset so onStart
		// binds again.
		if (serviceBound) {
    		unbindService (audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
    	
    	if (ringtoneReceiver != null) {
            unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
    	
    	if (playlistReceiver != null) {
	        unregisterReceiver (playlistReceiver);
	        playlistReceiver = null;
    	}
        
    	// Cleared so updatePlaybackUi writes the title again after the restart, since it sets the
    	// title only while this is null.
    	trackTitleView = null;
    	seekBar = null;
    	
    	// The blink and the progress updater are started again by onStart and
    	// onServiceConnected.
    	showTimeView ();
    	if (currentTimeView != null) {
    		// Stops the once-a-second progress updater from running while stopped.
    		currentTimeView.removeCallbacks (progressUpdater);
    	}
    	
    	// Also clears startProgressWhenReady so no pending progress is shown on return.
    	hideRefreshProgress ();
    	
    	LifecycleHelper.onStop (this);
    }
    
    /**
     * Cancels any running track info fetch and releases the album art drawables so the image view
     * holds no bitmap after destruction.
     */
    protected void onDestroy () {
    	LifecycleHelper.onDestroy (this);
    	super.onDestroy ();
    	
    	AudioService timerSvc = audioService;
    	
    	if (trackInfoTask != null) {
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
    	audioService = null;
    	
    	if (albumArtView != null) {
    		albumArtView.setImageDrawable (null);
    		albumArtView.setBackgroundDrawable (null);
    		albumArtView = null;
    	}
    } // onDestroy
    
    public Object onRetainNonConfigurationInstance () {
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance ();
    }
    
    /**
     * listState is kept in the field too, so onResume can restore it even when
     * onRestoreInstanceState is not called.
     */
    public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState (outState);
    	
    	listState = getListView ().onSaveInstanceState ();
		outState.putParcelable ("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable ("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is showing; otherwise the last known value
		// is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY ();
				outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString ("TrackInfoTitle", trackTitle);
		outState.putString ("TrackInfoAlbum", trackAlbum);
		outState.putString ("TrackInfoArtist", trackArtist);
		outState.putString ("TrackInfoYear", trackYear);
		outState.putString ("TrackInfoShoutcast", trackShoutcast);
		outState.putString ("TrackInfoDescription", trackDescription);
		
		outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean ("NeedRefreshAction", needRefreshAction);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
    	
		outState.putString ("StatusText", statusText);
    }
    
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
    	super.onRestoreInstanceState (savedInstanceState);
    	
    	// Applied in onResume.
    	listState = savedInstanceState.getParcelable ("listState");
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result afterwards. The template carries folder, modes and owner and is registered with the
     * manager before the service starts. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist () {
    	Intent intent = new Intent ("com.selrinex.Radio97379.PlaylistManager.action.EXPAND", null, getApplicationContext (), Radio97379_PlaylistManager.class);
    	Playlist template = new Playlist.PlaylistBuilder (this)
			.setFolder ("Radio97379/radio_playlist_464585_378700_97379")
            .setLoadMode (Playlist.LoadMode.AUTOMATIC)
    		.setShuffleMode (currentPlaylistMode ())
    		.setRepeatMode (Playlist.RepeatMode.OFF)
    		.setOwner (getClass ().getName ())
    		.build ();
    	
    	if (template != null) {
    		Radio97379_PlaylistManager.setCurrentPlaylist (template);
	    	intent.putExtra ("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97379_track_files);
	    	intent.putExtra ("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97379_track_titles);
	    	intent.putExtra ("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97379_track_descriptions);
	    	intent.putExtra ("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97379_track_types);
	    	intent.putExtra ("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97379_playlist.json");
	    	intent.putExtra ("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	startService (intent);
	    	
	    	showRefreshProgress ();
    	}
    	else {
    		// Without a template the current playlist is shown as it is.
    		Toast.makeText (this,
	         		R.string.unable_to_expand_playlist,
	         		Toast.LENGTH_LONG)
	         	.show ();
    		
    		refreshList (getListView ());
    	}
    }
    
    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * restores the scroll position that savePlaybackPosition stored. It also runs the one-time
     * auto-play check when the service is already bound.
     */
    private void refreshList (ListView listView) {
    	if (listView != null) {
    		if (getListAdapter () == null) {
	    		PlaylistAdapter adapter = new PlaylistAdapter (this, playlist, R.layout.audio_list_row_radio97379);
	    		setListAdapter (adapter);
	    	}
	    	else {
	    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter ();
	    		if (adapter != null) {
					adapter.setPlaylist (playlist);
	    		}
	    	}
			
	    	// Restore last known position
	    	SharedPreferences prefs = getPreferences (MODE_PRIVATE);
			// Defaults of 0 and 0 put the first row at the top when nothing was saved.
			if (prefs != null) {
				int firstVisibleItem = prefs.getInt ("listIndex", 0);
				int top = prefs.getInt ("listTop", 0);
				
				ListView list = getListView ();
				list.setSelectionFromTop (firstVisibleItem, top);
			}
			
			// Same check as in onServiceConnected; whichever runs first with both a playlist and a
			// service clears freshStart. For example, with the service paused on this playlist
			// nothing starts, but the flag is still cleared.
			if (freshStart && playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist (audioService.getPlaylist ());
                if (audioService.isStopped ()
                	|| (audioService.isPaused () && ! playlistActive)) {
                    playTrack (0);
                }
                freshStart = false;
			}
    	}
    }
    
    /**
     * Selects position in the playlist, hands the playlist to the service and starts playback of
     * that index with an intent. The adapter must already be set, because the item is read from it
     * without a null check. If the service is not bound yet, the same intent is used to bind, so
     * the UI updates on connection.
     */
    private void playTrack (int position) {
		if (playlist != null) {
			playlist.setCurrentIndex (position);
		}
        AudioItem track = (AudioItem) getListAdapter ().getItem (position);
		if (track != null) {
            if (audioService != null) {
				audioService.setPlaylist (playlist);
                audioService.syncPlaylist ();
				
				audioService.setAutoPlay (false);
				
				Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			    intent.putExtra ("com.selrinex.extra.TRACK_INDEX", position);
			    startService (intent);
			    
				// Cleared so the next updatePlaybackUi rewrites the title for the new track.
				trackTitleView = null;
				
				if (! serviceBound) {
					serviceBinding = true;
			    	bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi ();
				}
            }
        }
    }
    
    /**
     * positionOffset turns a list row into a playlist index; negative results are ignored.
     */
    protected void onListItemClick (ListView list, View view, int position, long id) {
    	int completePosition = position + positionOffset;
    	if (completePosition >= 0) {
	        playTrack (completePosition);
	    }
        super.onListItemClick (list, view, position, id);
    }
	
	/**
	 * Applies the mode to the service and to the playlist and stores its name under REPEAT_MODE in
	 * the shared "com.selrinex.AudioActivity" preferences, where getRepeatMode reads it back. The
	 * toast shows only for non-empty text, so menu callers pass null.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String toastText) {
    	if (audioService != null) {
    		audioService.setRepeatMode (mode);
    	}
		if (playlist != null) {
    		playlist.setRepeatMode (mode);
    	}
		
    	SharedPreferences playlistPrefs = getSharedPreferences ("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit ();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString ("REPEAT_MODE", mode.name ());
                playlistPrefsEditor.commit ();
            }
        }
    	
		if (toastText != null && toastText.length () > 0) {
			showToast (toastText);
		}
    }
    
    /**
     * Updates this activity's playlist and the service's playlist, which may be the same object
     * after onServiceConnected adopted it, and stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
    		playlist.setShuffleMode (mode);
    	}

    	Playlist instance = null;
    	if (audioService != null) instance = audioService.getPlaylist ();
		
		if (instance != null) {
    		instance.setShuffleMode (mode);
    	}
		
    	SharedPreferences playlistPrefs = getSharedPreferences ("com.selrinex.AudioActivity", MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit ();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString ("PLAYLIST_MODE", mode.name ());
                playlistPrefsEditor.commit ();
            }
        }
    	
		if (toastText != null && toastText.length () > 0) {
			showToast (toastText);
		}
    }
    
    /**
     * Priority: the playlist's mode, then the service's, then SEQUENTIAL when neither exists, as
     * on a first onCreate.
     */
    private Playlist.ShuffleMode currentPlaylistMode () {
    	Playlist.ShuffleMode result = null;
    	
    	if (result == null) {
	    	if (playlist != null) {
	    		result = playlist.getShuffleMode ();
	    	}
	    	else if (audioService != null) {
	    		result = audioService.getShuffleMode ();
	    	}
	    	else {
	    		result = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	
    	return result;
    }
    
    // The repeat mode that setRepeatMode saved, OFF when none is.
    private Playlist.RepeatMode getRepeatMode () {
    	// Only names written by setRepeatMode through mode.name() are stored, so valueOf finds a
    	// matching constant.
    	return Playlist.RepeatMode.valueOf (getSharedPreferences ("com.selrinex.AudioActivity", MODE_PRIVATE).getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ()));
    }
    
    /**
     * Saves the list scroll position and the playlist's player state and current track.
     */
    private void savePlaybackPosition ()
    {
    	// The first visible row and its pixel offset are stored together. For example, row 12
    	// scrolled up by 35 pixels stores 12 and -35, and setSelectionFromTop(12, -35) in
    	// refreshList puts it back the same way; an empty list stores top 0.
    	int firstVisibleItem = getListView ().getFirstVisiblePosition ();
    	View firstView = getListView ().getChildAt (0);
    	int top = firstView == null ? 0 : firstView.getTop ();
    	
		SharedPreferences prefs = getPreferences (MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor ed = prefs.edit ();
	    	if (ed != null) {
	    		ed.putInt ("listIndex", firstVisibleItem);
	    		ed.putInt ("listTop", top);
	    		
	    		if (playlist != null) {
	    			// The playlist's player state name and current index are stored alongside the
	    			// scroll position.
	    			ed.putString ("playerState", playlist.getPlayerState ().name ());
		    		ed.putInt ("currentTrack", playlist.getCurrentIndex ());
	    		}
	    		
	    		ed.commit ();
	    	}
		}
    }
    
    /* Creates, retrieves, and inflates the Activity's options menu. */
    public boolean onCreateOptionsMenu (Menu menu) {
    	// The station menu is inflated before the default menu, so its items come first. The share
    	// provider is set up only when shareProviderEnabled is set, which starts false, and its
    	// intent is built once, from what is playing when the menu is created.
    	MenuInflater inflater = getSupportMenuInflater ();
    	inflater.inflate (R.menu.radio_list_options_menu, menu);
    	
		if (shareProviderEnabled) {
    		MenuItem shareItem = menu.findItem (R.id.share);
    		if (shareItem != null) {
    			ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider ();
    			if (shareProvider != null) {
		    		shareProvider.setShareHistoryFileName ("share_history.xml");
	    			shareProvider.setShareIntent (createShareIntent ());
    			}
    		}
    	}
		else {
			menu.removeItem (R.id.share);
		}

		inflater.inflate (R.menu.default_options_menu, menu);
		
    	if (needRefreshAction) {
    		// The item is kept so showRefreshProgress can set its action view; a progress
    		// requested before the menu existed is shown now.
    		refreshMenuItem = menu.findItem (R.id.refresh);
    		if (startProgressWhenReady) {
    			showRefreshProgress ();
    		}
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem (R.id.refresh);
    	}
    	
        return super.onCreateOptionsMenu (menu);
    }
        
    /* Prepares the Activity's options menu for display. */
    public boolean onPrepareOptionsMenu (Menu menu) {
    	return super.onPrepareOptionsMenu (menu);
    }
    
    /* Handles options menu item selections */
    public boolean onOptionsItemSelected (MenuItem item) {
    	// Items that leave result false are handed to ThemeHelper.handleOptionsItem and then to
    	// the superclass.
    	boolean result = true;
    	
    	int itemId = item.getItemId ();
        switch (itemId) {
        	case R.id.stop:
                Intent intent = null;
                if (audioService != null) {
                	// Stop needs the bound service to know its stop action; without it the item
                	// does nothing.
                	intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
                }
            	
                if (intent != null) { 
                    startService (intent);
                }
            	break;
    		case R.id.refresh:
    			// The scroll position is saved first so refreshList can restore it when the
    			// expanded playlist arrives.
    			savePlaybackPosition ();
    			expandPlaylist ();
    			break;
    		case R.id.share:
				startActivity (createShareIntent ());
				break;
        	case R.id.shuffle_mode_on:
            	setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
            	// The shuffle items change the mode and still return false, so ThemeHelper and the
            	// superclass see them too.
            	result = false;
            	break;
        	case R.id.shuffle_mode_off:
            	setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
            	result = false;
            	break;
        	case R.id.repeat_mode_off:
        		// Without a playlist the repeat items are passed on instead of handled.
        		if (playlist != null) {
	            	setRepeatMode (Playlist.RepeatMode.OFF, null);
	        	}
        		else  {
        			result = false;
        		}
            	break;
        	case R.id.repeat_mode_single:
        		if (playlist != null) {
	            	setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
	        	}
        		else  {
        			result = false;
        		}
            	break;
        	case R.id.repeat_mode_all:
        		if (playlist != null) {
	            	setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
	        	}
        		else  {
        			result = false;
        		}
            	break;
        	case R.id.goto_current_track:
				if (playlist != null) {
					AudioService locked = audioService;
				}
				Toast.makeText (this,
		             	R.string.no_current_track,
		             	Toast.LENGTH_LONG)
		            .show ();
            	break;
        	default:
            	result = false;
        }
    	
        if (! result) {
	        if (! ThemeHelper.handleOptionsItem (this, item)) {
		        result = super.onOptionsItemSelected (item);
	        }
	        else {
	        	result = true;
	        }
	    }
        
        return result;
    }
    
    /**
     * True only when the service's playlist comes from the same source as this activity's; UI
     * updates, broadcasts and prev/next routing all depend on it.
     */
    private boolean isPlaylistActive () {
		return audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ());
    }
    
    /**
     * Invoked when the context menu for a list item is about to be shown.
     * @param menu The context menu being built.
     * @param view The View object for which the menu is being built.
     * @param menuInfo Provides additional information about the selected list item.
     */
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	// Each item added stores the row position as its item id and the action as its group id,
    	// which onContextItemSelected decodes.
    	super.onCreateContextMenu (menu, view, menuInfo);
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	int adjustedPosition = info.position + positionOffset;
    	
    	// positionOffset is added to turn the row into a playlist index, and rows outside the
    	// playlist get no menu.
    	if (playlist != null && playlist.isValidIndex (adjustedPosition)) {
	    	AudioItem item = playlist.getItem (adjustedPosition);
	    	if (item != null) {
		    	menu.setHeaderTitle (item.getTitle ());
		    	// Group 6 opens the track info dialog; it is offered only when the row has an
		    	// item.
		    	menu.add (6, info.position, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else {
	    		menu.setHeaderTitle (R.string.audio_context_menu_title);
	    	}
	    	
	    	// A ringtone also needs a phone; notification and alarm sounds do not.
	    	if (ringtoneMenuEnabled && hasPhoneService ()) {
	    		menu.add (1, info.position, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationMenuEnabled) {
	    		menu.add (2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmMenuEnabled) {
	    		menu.add (3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareMenuEnabled) {
	    		menu.add (4, info.position, 0, R.string.audio_context_menu_share);
	    	}
    	}
    }
    
    /**
     * Invoked when a menu item is selected from the Activity's context menu.
     * @param item The selected item in the context menu.
     */
    public boolean onContextItemSelected (android.view.MenuItem item) {
    	// The item id is the list row, turned into a playlist index with positionOffset, and the
    	// group id picks the action. Every handled group returns true, while unknown groups and an
    	// id of -1 go to the superclass.
    	boolean result = false;
    	Intent intent = null;
    	
    	int contextPosition = item.getItemId ();
    	if (contextPosition != -1) {
	    	int itemId = contextPosition + positionOffset;
	    	
        	switch (item.getGroupId ()) {
        		case 1:
        			if (ringtoneMenuEnabled) {
        				setAsRingtone (itemId, RingtoneManager.TYPE_RINGTONE);
        			}
        			break;
        		case 2:
        			if (notificationMenuEnabled) {
            			setAsRingtone (itemId, RingtoneManager.TYPE_NOTIFICATION);
        			}
            		break;
        		case 3:
        			if (alarmMenuEnabled) {
            			setAsRingtone (itemId, RingtoneManager.TYPE_ALARM);
        			}
        			break;
        		case 4:
        			if (shareMenuEnabled) {
            			Intent shareIntent = null;
        				if (playlist != null) {
        					AudioItem item1 = playlist.getItem (itemId);
        					if (item1 != null) {
        						// An empty description falls back to the "listening to" text with
        						// the app name.
        						String announcement = describeTrack (item1);
                    			if (announcement.length () == 0) {
                    				announcement = getString (R.string.listening_to, ThemeHelper.getAppName (this, themeId));
                    			}
                    			shareIntent = new Intent (Intent.ACTION_SEND);
                    			shareIntent.setType ("text/plain");
                    			shareIntent.putExtra (Intent.EXTRA_TEXT, announcement);
        					}
        					else {
        						Toast.makeText (this,
	        		         		R.string.error_could_not_get_selected_item,
	        		         		Toast.LENGTH_LONG)
	        		         	.show ();
        					}
        				}
        				else {
        					Toast.makeText (this,
        		         		R.string.error_no_playlist,
        		         		Toast.LENGTH_LONG)
        		         	.show ();
        				}
                		
            			if (shareIntent != null) {
	        	    		startActivity (shareIntent);
	        	    	}
        			}
        			break;
        		case 6:
        			if (playlist != null) {
        				AudioItem trackItem = playlist.getItem (itemId);
        				if (trackItem != null) {
        					trackItem.getType ().isLiveStream ();
        					// Dialog 3 is the progress dialog; its onPrepareDialog starts the
        					// fetch for trackInfoItem.
        					trackInfoItem = trackItem;
        					showDialog (3);
        				}
        			}
        			break;
	    		// Group 11 downloads with autoplay; the bound cache service is called directly,
	    		// and the break skips the intent fallback used when it is not bound. Live streams
	    		// and items that cannot be cached are skipped.
	    		case 11:
        			if (playlist != null) {
	        			AudioItem autoPlayItem = playlist.getItem (itemId);
	        			if (autoPlayItem != null && autoPlayItem.isCacheable () && ! autoPlayItem.getType ().isLiveStream ()) {
		        			if (audioCacheService != null) {
								audioCacheService.downloadItem (autoPlayItem.getUri (), false, true);
								break;
		        			}
			        		intent = new Intent ("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
			        		intent.putExtra ("com.selrinex.extra.FROM_URI", autoPlayItem.getUri ());
			        		intent.putExtra ("com.selrinex.extra.AUTOPLAY", true);
			        		startService (intent);
		        		}
	        		}
	    			break;
	    		// Same as group 11 but with autoplay off.
	    		case 12:
        			if (playlist != null) {
	        			AudioItem queuedItem = playlist.getItem (itemId);
	        			if (queuedItem != null && queuedItem.isCacheable () && ! queuedItem.getType ().isLiveStream ()) {
		        			if (audioCacheService != null) {
								audioCacheService.downloadItem (queuedItem.getUri (), false, false);
								break;
		        			}
			        		intent = new Intent ("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							intent.putExtra ("com.selrinex.extra.FROM_URI", queuedItem.getUri ());
							intent.putExtra ("com.selrinex.extra.AUTOPLAY", false);
			        		startService (intent);
	        			}
        			}
        			break;
			    case 13:
			    	// Cancelling needs the bound cache service; there is no intent fallback.
			    	if (playlist != null && audioCacheService != null) {
		    			AudioItem cancelledItem = playlist.getItem (itemId);
		    			if (cancelledItem != null) {
		    				audioCacheService.cancelDownload (cancelledItem.getUri ());
		    			}
			    	}
        			break;
			    case 14:
			    	playTrack (itemId);
				    break;
			    case 15:
			    	playTrack (itemId);
			    	break;
        		case 16:
        			// Pause applies only when this playlist is the service's and the row is its
        			// current item.
        			if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId)) {
	        			audioService.syncPlaylist ();
						audioService.setAutoPlay (false);
						
	                	intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
	                	startService (intent);
        			}
        			break;
    			case 17:
    				// Stop has the same condition as pause above.
    				if (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId)) {
	        			audioService.syncPlaylist ();
						audioService.setAutoPlay (false);
						
		            	intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
		            	startService (intent);
	    			}
	    			break;
        		case 18: 
					// Resets the cached byte count to 0. For the service's current item of this
					// playlist the playback position is reset as well; for any other item the
					// reset needs the cache service. The list is redrawn only when something was
					// reset.
					if (audioService != null && playlist != null) {
						boolean stopped = false;
						if (playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId)) {
		        			audioService.syncPlaylist ();
		        			audioService.setAutoPlay (false);
		    				audioService.resetPosition ();
		    				
		    				if (audioCacheService != null) {
                                audioCacheService.setBytes (playlist.getUri (itemId), 0);
		    				}
		    				
		    				stopped = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setBytes (playlist.getUri (itemId), 0);
                            stopped = true;
        				}

                        if (stopped) {
	    					BaseAdapter adapter = (BaseAdapter) getListAdapter ();
	    					if (adapter != null) {
		    					adapter.notifyDataSetChanged ();
	    					}
	    				}
        			}
        			break;
        		case 19:
        			if (playlist != null) {
	        			AudioItem deletedItem = playlist.getItem (itemId);
	        			if (deletedItem != null) {
		        			// Deletes through the bound cache service, or through a DELETE intent
		        			// when it is not bound.
		        			if (audioCacheService != null) {
                                audioCacheService.deleteItem (deletedItem.getUri ());
                                break;
		        			}
	                        intent = new Intent ("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
	                    	intent.putExtra ("com.selrinex.extra.FROM_URI", deletedItem.getUri ());
	                    	startService (intent);
	        			}
        			}
        			break;
            		default:
                		// Returns directly, so unknown groups skip the result = true below.
                		return super.onContextItemSelected (item);
        	}
        	result = true;
    	}
    	else {
    		result = super.onContextItemSelected (item);
    	}
    	
    	return result;
    }
    
    /**
     * Invoked when an Activity-managed dialog window is about to be displayed for the first time.
     * Creates the About dialog, the track info dialog and the progress dialog shown while
     * track info is loaded.
     * @param dialogId Dialog identifier.
     * @return A dialog to display to the user.
     */
    protected Dialog onCreateDialog (int dialogId) {
    	// Dialog 0 comes from DialogFactory, dialog 2 shows track info and dialog 3 is the
    	// progress shown while it loads. These are created once; onPrepareDialog fills them each
    	// time they are shown.
    	Dialog result = null;
    	
    	switch (dialogId) {
    		case 0:
    			result = DialogFactory.create (this);
    			break;
    		case 2:
    			LayoutInflater inflater = LayoutInflater.from (this);
				// Kept in a field so onPrepareDialog can fill the same view and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
				AlertDialog dialog = new AlertDialog.Builder (this)
					.setTitle (R.string.track_info_dialog_title)
					.setView (trackInfoView)
					.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
						public void onClick (DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener (new DialogInterface.OnCancelListener () {
						public void onCancel (DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create ();
				result = dialog;
    			break;
    		case 3:
				ProgressDialog progressDlg = new ProgressDialog (this);
		    	progressDlg.setMessage (getString (R.string.getting_track_info));
		    	progressDlg.setIndeterminate (true);
		    	// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
		    	// builds a new dialog and starts a new fetch.
		    	progressDlg.setOnCancelListener (new DialogInterface.OnCancelListener () {
					public void onCancel (DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog (3);
						}
					}
				});
		    	result = progressDlg;
    			break;
    		default:
    			result = super.onCreateDialog (dialogId);
    	}
    	
    	return result;
    }
    
    /**
     * Invoked by the Android framework to prepare a dialog to be presented to the user.
     * @param dialogId The numeric identifier of the dialog to use
     * @param dialog The dialog to prepare
     */
    protected void onPrepareDialog (int dialogId, Dialog dialog)
    {
    	// For dialog 2, copies the track fields into the view, hiding each section with its
    	// heading and line when its text is null or empty. For dialog 3, starts the fetch that
    	// later replaces it with dialog 2.
    	super.onPrepareDialog (dialogId, dialog);
    	
    	switch (dialogId) {
			case 2:
				// Filled only while showingTrackInfo is set; the listeners set it before
				// showDialog(2).
				if (showingTrackInfo && trackInfoView != null) {
    				TextView titleTextView = (TextView) trackInfoView.findViewById (R.id.title_text);
    				if (titleTextView != null) {
    					if (trackTitle != null && trackTitle.length () > 0) {
		    				titleTextView.setText (trackTitle);
    					}
	    				else {
		    				// An empty title still shows a placeholder, unlike the other sections,
		    				// which are hidden.
		    				titleTextView.setText (getString (R.string.track_has_no_title));
	    				}
    				}
    				
    				View artistHeadingView = trackInfoView.findViewById (R.id.artist_heading);
    				View artistBottomView = trackInfoView.findViewById (R.id.artist_line);
    				TextView artistTextView = (TextView) trackInfoView.findViewById (R.id.artist_text);
		            if (trackArtist != null && trackArtist.length () > 0) {
		            	if (artistHeadingView != null) {
		            		artistHeadingView.setVisibility (View.VISIBLE);
		            	}
		            	if (artistBottomView != null) {
		            		artistBottomView.setVisibility (View.VISIBLE);
		            	}
		            	if (artistTextView != null) {
		            		artistTextView.setText (trackArtist);
		            		artistTextView.setVisibility (View.VISIBLE);
		            	}
	    			}
	    			else {
		            	if (artistHeadingView != null) {
		            		artistHeadingView.setVisibility (View.GONE);
		            	}
		            	if (artistBottomView != null) {
		            		artistBottomView.setVisibility (View.GONE);
		            	}
		            	if (artistTextView != null) {
		            		artistTextView.setVisibility (View.GONE);
		            	}
	    			}
	    			
		            View albumHeadingView = trackInfoView.findViewById (R.id.album_heading);
		            View albumBottomView = trackInfoView.findViewById (R.id.album_line);
		            TextView albumTextView = (TextView) trackInfoView.findViewById (R.id.album_text);
    				if (trackAlbum != null && trackAlbum.length () > 0) {
    					if (albumHeadingView != null) {
		            		albumHeadingView.setVisibility (View.VISIBLE);
		            	}
		            	if (albumBottomView != null) {
		            		albumBottomView.setVisibility (View.VISIBLE);
		            	}
		            	if (albumTextView != null) {
	    					albumTextView.setText (trackAlbum);
	    					albumTextView.setVisibility (View.VISIBLE);
		            	}
	    			}
	    			else {
		            	if (albumHeadingView != null) {
		            		albumHeadingView.setVisibility (View.GONE);
		            	}
		            	if (albumBottomView != null) {
		            		albumBottomView.setVisibility (View.GONE);
		            	}
		            	if (albumTextView != null) {
		            		albumTextView.setVisibility (View.GONE);
		            	}
	    			}
		            
		            View yearHeadingView = trackInfoView.findViewById (R.id.year_heading);
		            View yearBottomView = trackInfoView.findViewById (R.id.year_line);
		            TextView yearTextView = (TextView) trackInfoView.findViewById (R.id.year_text);
	    			if (trackYear != null && trackYear.length () > 0) {
	    				if (yearHeadingView != null) {
		            		yearHeadingView.setVisibility (View.VISIBLE);
		            	}
		            	if (yearBottomView != null) {
		            		yearBottomView.setVisibility (View.VISIBLE);
		            	}
		            	if (yearTextView != null) {
	    					yearTextView.setText (trackYear);
	    					yearTextView.setVisibility (View.VISIBLE);
	    				}
	    			}
	    			else {
		            	if (yearHeadingView != null) {
		            		yearHeadingView.setVisibility (View.GONE);
		            	}
		            	if (yearBottomView != null) {
		            		yearBottomView.setVisibility (View.GONE);
		            	}
		            	if (yearTextView != null) {
		            		yearTextView.setVisibility (View.GONE);
		            	}
	    			}
	    			
	    			View shoutcastHeadingView = trackInfoView.findViewById (R.id.shoutcast_heading);
		            View shoutcastBottomView = trackInfoView.findViewById (R.id.shoutcast_line);
		            TextView shoutcastTextView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
	    			if (trackShoutcast != null && trackShoutcast.length () > 0) {
		            	if (shoutcastHeadingView != null) {
		            		shoutcastHeadingView.setVisibility (View.VISIBLE);
		            	}
		            	if (shoutcastBottomView != null) {
		            		shoutcastBottomView.setVisibility (View.VISIBLE);
		            	}
		            	if (shoutcastTextView != null) {
	    					shoutcastTextView.setText (trackShoutcast);
	    					shoutcastTextView.setVisibility (View.VISIBLE);
	    				}
	    			}
	    			else {
		            	if (shoutcastHeadingView != null) {
		            		shoutcastHeadingView.setVisibility (View.GONE);
		            	}
		            	if (shoutcastBottomView != null) {
		            		shoutcastBottomView.setVisibility (View.GONE);
		            	}
		            	if (shoutcastTextView != null) {
		            		shoutcastTextView.setVisibility (View.GONE);
		            	}
	    			}
	    			
	    			View descriptionHeadingView = trackInfoView.findViewById (R.id.description_heading);
		            View descriptionBottomView = trackInfoView.findViewById (R.id.description_line);
		            TextView descriptionTextView = (TextView) trackInfoView.findViewById (R.id.description_text);
	    			if (trackDescription != null && trackDescription.length () > 0) {
		            	if (descriptionHeadingView != null) {
		            		descriptionHeadingView.setVisibility (View.VISIBLE);
		            	}
		            	if (descriptionBottomView != null) {
		            		descriptionBottomView.setVisibility (View.VISIBLE);
		            	}
		            	if (descriptionTextView != null) {
	    					descriptionTextView.setText (trackDescription);
	    					descriptionTextView.setVisibility (View.VISIBLE);
	    					
	    					// The saved scroll offset is applied in a posted runnable, after the
	    					// dialog has laid out its text; it is restored only when there is a
	    					// description.
	    					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
	    					if (scrollView != null) {
	    						scrollView.post (new Runnable () {
	    							public void run () {
	    								scrollView.scrollTo (0, trackInfoScrollY);
	    							}
	    						});
	    					}
	    				}
	    			}
	    			else {
		            	if (descriptionHeadingView != null) {
		            		descriptionHeadingView.setVisibility (View.GONE);
		            	}
		            	if (descriptionBottomView != null) {
		            		descriptionBottomView.setVisibility (View.GONE);
		            	}
		            	if (descriptionTextView != null) {
		            		descriptionTextView.setVisibility (View.GONE);
		            	}
	    			}
				}
				break;
			case 3:
				// Copied to a final local so the listeners below can use the item after
				// trackInfoItem is cleared.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Three sources are used: live streams use MetadataTask, assets use
					// AssetInfoTask on a file descriptor, and anything else uses
					// RemoteTrackInfoTask. Each listener removes dialog 3, fills the track fields
					// and shows dialog 2.
					boolean isShoutcastStream = item.getType ().isLiveStream ();
					if (isShoutcastStream) {
						trackInfoItem = item;
			        	MetadataTask task = new MetadataTask (
		        			new MetadataTask.MetadataListener () {
			        			public final void onMetadata (ShoutcastInfo result) {
			        				removeDialog (3);
			        				
					        		trackInfoItem = null;
									// A null result or the empty() instance counts as no metadata,
									// and only the title and description are shown.
									if (result != null && result != ShoutcastInfo.empty ()) {
						    			String nl = System.getProperty ("line.separator");
						    			
						     			String metaTitle = result.getSongTitle ();
						     			if (metaTitle.length () > 0) {
							     			// For example, an item titled "Station" with song
							     			// title "Song" gives "Station", two line separators,
							     			// then "Song".
							     			trackTitle = item.getTitle () + nl + nl + metaTitle;
						     			}
						     			else {
						     				trackTitle = item.getTitle ();
						     			}
						     			
						     			// A non-zero status is reported as online. Each line comes
						     			// from a string resource formatted with the listener
						     			// counts and bitrate.
						     			trackShoutcast = (result.getStatus () != 0
						     							 ? getString (R.string.metadata_status_online)
						     							 : getString (R.string.metadata_status_offline)) + nl +
											    		 getString (R.string.metadata_current_listeners, result.getCurrentListeners (), result.getUniqueListeners ()) + nl +
											    		 getString (R.string.metadata_peak_listeners, result.getPeakListeners ()) + nl +
											    		 getString (R.string.metadata_max_listeners, result.getMaxListeners ()) + nl +
											    		 getString (R.string.metadata_bitrate, result.getBitrate ());
									}
									else {
										trackTitle = item.getTitle ();
										trackShoutcast = "";
									}
									
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
						    		trackDescription = item.getDescription ();
						    		// Reset because the text is new and the old offset no longer
						    		// applies.
						    		trackInfoScrollY = 0;
						    		
						    		showingTrackInfo = true;
						    		
						    		trackInfoTask = null;
						    		showDialog (2);
					        	}
						    }
			        	);
    					trackInfoTask = task;
    					task.execute (new String [] {item.getUri ()});
					}
					else {
						trackInfoItem = item;
			        	TrackInfoListener listener = new TrackInfoListener () {
		        			public final void onTrackInfo (TrackInfo result) {
		        				removeDialog (3);
		        				
				        		trackInfoItem = null;
								trackTitle = item.getTitle ();
				     			if (result != null) {
					     			trackArtist = result.getArtist ();
									trackAlbum = result.getAlbum ();
									trackYear = result.getYear ();
								}
				     			else {
				     				trackArtist = "";
									trackAlbum = "";
									trackYear = "";
				     			}
				     			
				     			trackShoutcast = "";
								trackDescription = item.getDescription ();
					    		trackInfoScrollY = 0;
					    		
					    		showingTrackInfo = true;
					    		
					    		trackInfoTask = null;
					    		showDialog (2);
				        	}
					    };
					 
					   if (item.isAsset ()) {
						  	AssetInfoTask assetInfoTask = new AssetInfoTask (listener);
						  	trackInfoTask = assetInfoTask;
						  	try {
						  		String path = item.getUri ();
						  	
						  		// The asset path is the playlist folder plus the uri. For example,
						  		// folder "F" and uri "a.mp3" give "F/a.mp3", while an empty folder
						  		// leaves the uri as it is.
						  		String folder = playlist != null ? playlist.getFolder () : "Radio97379/radio_playlist_464585_378700_97379";
						  		if (folder != null && ! "".equals (folder)) {
						  			path = folder + "/" + path;
						  		}
						  	
						  		// openFd throws an IOException when the asset cannot be opened as
						  		// a file descriptor, which leads to the fallback below.
						  		AssetFileDescriptor afd = getAssets ().openFd (path);
						  		assetInfoTask.execute (new AssetFileDescriptor [] {afd});
						  	}
						  	catch (IOException e) {
						  		e.printStackTrace ();

						  		trackInfoTask = null;
						  		trackInfoItem = null;
						  		
						  		// The fallback is posted so the dialog swap happens after
						  		// onPrepareDialog returns; it shows only the title and
						  		// description.
						  		if (handler != null) {
									handler.post (new Runnable () {
										public final void run () {
							    			removeDialog (3);
							    			
							    			trackInfoItem = null;
							    			trackInfoTask = null;
											
							    			trackTitle = item.getTitle ();
			     							trackArtist = "";
			     							trackAlbum = "";
			     							trackYear = "";
			     							trackShoutcast = "";
								     		trackDescription = item.getDescription ();
								    		trackInfoScrollY = 0;
								    		
								    		showingTrackInfo = true;
								    		
								    		showDialog (2);
										}
									});
						  		}
						  	}
						}
						else {
						  	RemoteTrackInfoTask asyncTask = new RemoteTrackInfoTask (listener);
						  	trackInfoTask = asyncTask;
						  	asyncTask.execute (new String [] {item.getUri ()});
						}
					}
				}
				else {
					// Without an item the progress dialog is removed in a posted runnable and an
					// error toast is shown.
					if (handler != null) {
						handler.post (new Runnable () {
							public final void run () {
								removeDialog (3);

								Toast.makeText (Radio97379.this,
						         		R.string.unable_to_get_track_info,
						         		Toast.LENGTH_LONG)
						         	.show ();
							}
						});
					}
				}
				break;
		}
    }
    
	 protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
	 }
    
    private boolean hasPhoneService () {
	    TelephonyManager service = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
	    // A null TelephonyManager counts as having phone service, so only a device that reports
	    // PHONE_TYPE_NONE is treated as lacking it.
	    return service == null || service.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Requires mounted external storage, a valid index and an item that is not a live stream; a
     * ringtone type also requires phone service. Each failure shows a toast, and success starts
     * SetRingtoneService with the item, its folder and the type.
     */
    private void setAsRingtone (int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ())) {
	        if (playlist != null) {
				AudioItem item = null;
	        	if (playlist.isValidIndex (index)) {
	        		item = playlist.getItem (index);
	        	}
				if (item != null) {
					if (item.getType ().isLiveStream ()) {
		        		Toast.makeText (this,
	    	                 	   getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (type)),
	        	             	   Toast.LENGTH_LONG)
	            	         .show ();
					}
					else {
						if (! hasPhoneService () && type == RingtoneManager.TYPE_RINGTONE) {
			        		Toast.makeText (this,
		                     	   R.string.unable_to_set_ringtone_on_wifi,
		                     	   Toast.LENGTH_LONG)
		                    .show ();
						}
						else {
			         		Intent intent = new Intent (this, SetRingtoneService.class);
				            intent.putExtra ("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
				            intent.putExtra ("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder ());
				            intent.putExtra ("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
				            startService (intent);
						}
					}
		         }
		         else {
		        	 Toast.makeText (this,
			         		R.string.error_could_not_get_selected_item,
			         		Toast.LENGTH_LONG)
			         	.show ();
		         }
	        }
	        else {
	        	Toast.makeText (this,
		         		R.string.error_no_playlist,
		         		Toast.LENGTH_LONG)
		         	.show ();
	        }
		}
		else {
			Toast.makeText (this,
		            getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (type)),
		            Toast.LENGTH_LONG)
		        .show ();
		}
    }
    
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName (int type) {
    	String result = null;
        switch (type) {
        	case RingtoneManager.TYPE_RINGTONE:
                result = getString (R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString (R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString (R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return result;
    }
    
    /**
     * Text priority: the service's now-playing text while the service is active, unless it is the
     * no_track text, followed by the current item's uri when it can be shared. Otherwise the
     * playlist's current item is described, and the last fallback is the app name. For example,
     * now playing "Song" on a shareable stream gives the "listening to Song" text, a space, then
     * the stream uri.
     */
    private Intent createShareIntent () {
    	String announcement = "";
        if (audioService != null
        	&& audioService.isActive ()) {
        	String displayText = audioService.getNowPlayingText ();
            if (displayText != null && displayText.length () > 0 && ! displayText.equals (getString (R.string.no_track))) {
                announcement = getString (R.string.listening_to, displayText);
            }
            
            // Append the URL of the current track if it is a stream
            AudioItem item = audioService.getCurrentItem ();
            if (item != null && item.hasShareableUri ()) {
            	if (announcement.length () > 0) {
            		announcement += " ";
            	}
                announcement += item.getUri ();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex () != -1) {
        	// Reached only when the service is unbound or inactive.
        	announcement = describeTrack (playlist.getCurrentItem ());
        }
        
		if (announcement.length () == 0) {
			announcement = getString (R.string.listening_to, ThemeHelper.getAppName (this, themeId));
		}
		
		Intent shareIntent = new Intent (Intent.ACTION_SEND);
		shareIntent.setType ("text/plain");
		shareIntent.putExtra (Intent.EXTRA_TEXT, announcement);
		
		return shareIntent;
    }
    
    /**
     * Builds "Title (Artist, Album, Year)", leaving out missing parts, and wraps the result in the
     * listening_to string. For example, title "T", no artist, album "A" and year "1999" give "T
     * (A, 1999)". Without a title the uri is used, or an empty string when there is none.
     */
    private String describeTrack (AudioItem item) {
    	String details = "";
    	
    	if (item != null) {
			// Get the title, album, artist, and year if we have them
			details = item.getTitle ();
			if (details != null && details.length () > 0) {
				String artist = item.getArtist ();
				String album = item.getAlbum ();
				String year = item.getYear ();
				
				boolean hasArtist = artist != null && artist.length () > 0;
				boolean hasAlbum = album != null && album.length () > 0;
				boolean hasYear = year != null && year.length () > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					details += " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else { // hasYear
						details += year;
					}
					details += ")";
				}
				
				// Append the URL of the item if it is a stream
				if (item.hasShareableUri ()) {
					// The uri is appended only for items with a title; an item without one already
					// uses its uri as the text.
					if (details.length () > 0) {
						details += " ";
					}
					details += item.getUri ();
				}
			}
			else {
				details = item.getUri ();
				if (details == null || details.length () == 0) {
					details = "";
				}
				else {
					details = item.getUri ();
				}
			}
		}
		
		return getString (R.string.listening_to, details);
	}
    
    /**
     * Responds to clicks in the audio player: play, pause, stop, previous, next,
     * and the shuffle and repeat indicators.
     * @param view The view that was clicked.
     */
    public void onClick (View view) {
    	// Play, pause and stop need the bound service, and a click on them without it does
    	// nothing. Previous and next go to the service when this playlist is active; otherwise
    	// they only move the playlist's selection and redraw the list.
    	Intent startIntent = null;
        
        if (view != null) {
			int viewId = view.getId ();
            
            if (viewId == R.id.play) {
                if (audioService != null) {
					audioService.setPlaylist (playlist);
                    audioService.syncPlaylist ();
					
					startIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
                    // Plays the playlist's current index, or 0 when there is no playlist, with the
                    // same PLAYER_TYPE value used when binding in onStart.
                    startIntent.putExtra ("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
                	startIntent.putExtra ("com.selrinex.extra.PLAYER_TYPE", 3);
                	
                    startService (startIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                	startIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
                }
            	
                if (startIntent != null) {
                    startService (startIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                	startService (new Intent (audioService.getStopAction (), null, this, audioService.getClass ()));
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistActive ()) {
                	startService (new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ()));
                }
                else {
            		if (playlist != null) {
	                	playlist.previous ();
	                	BaseAdapter adapter = (BaseAdapter) getListAdapter ();
	                	if (adapter != null) {
	                		adapter.notifyDataSetChanged ();
	                	}
            		}
            		else {
            			Toast.makeText (this,
    		         		R.string.error_no_playlist,
    		         		Toast.LENGTH_LONG)
    		         	.show ();
            		}
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive ()) {
                	startService (new Intent (audioService.getNextAction (), null, this, audioService.getClass ()));
                }
                else {
            		if (playlist != null) {
	                	playlist.advance (Playlist.AdvanceMode.MANUAL);
	                	BaseAdapter adapter = (BaseAdapter) getListAdapter ();
	                	if (adapter != null) {
	                		adapter.notifyDataSetChanged ();
	                	}
            		}
            		else {
            			Toast.makeText (this,
    		         		R.string.error_no_playlist,
    		         		Toast.LENGTH_LONG)
    		         	.show ();
            		}
                }
            }
            else if (viewId == R.id.indicator_shuffle_box) {
            	// The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            	// the new state.
            	if (currentPlaylistMode () == Playlist.ShuffleMode.SEQUENTIAL) {
            		setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
            	}
            	else {
            		setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
            	}
            }
            else if (viewId == R.id.indicator_repeat_box) {
            	// The repeat box cycles through the mode saved in preferences, OFF to ONE_TRACK to
            	// ALL_TRACKS and back to OFF, rather than through the playlist's own mode.
            	Playlist.RepeatMode mode = getRepeatMode ();
            	switch (mode) {
            		case OFF:
            			setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
            			break;
            		case ONE_TRACK:
            			setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
            			break;
            		case ALL_TRACKS:
            			setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
            			break;
            		default:
            			break;
            	}
            }
        }
    }
    
    /**
     * Puts an indeterminate progress view in the refresh item. When the menu does not exist yet,
     * startProgressWhenReady asks onCreateOptionsMenu to do it.
     */
    private void showRefreshProgress () {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView (R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			// The menu isn't ready yet; show the progress once it is.
			startProgressWhenReady = true;
		}
    }
    
    /**
     * The flag is cleared as well, so a progress requested before the menu existed does not appear
     * after the work has finished.
     */
    private void hideRefreshProgress () {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView (null);
		}
		
		startProgressWhenReady = false;
    }
    
    /**
     * Updates the track title, playback time and play/pause buttons
     * from the state of the audio service.
     */
    private void updatePlaybackUi () {
    	// Update current track and playback position, if available.
    	if (audioService != null && isPlaylistActive ()) {
			// Runs only when this playlist is the service's. The title is written only while
			// trackTitleView is null, that is after onStop or playTrack cleared it; broadcasts
			// keep it current otherwise. A position of -1 shows as "0:00".
			if (audioService.isActive ()) {
	            if (trackTitleView == null) {
		    		setTrackTitle (audioService.getNowPlayingText ());
		         }
		         
				int elapsedTime = audioService.getPosition ();
				if (elapsedTime != -1) {
					setTimeText (TimeFormatter.format (elapsedTime));
				}
				else {
					setTimeText ("0:00");
				}
				if (audioService.isPlaying ()) {
			    	if (currentTimeView != null) {
			    		// Removing first keeps repeated calls from queueing several updaters at
			    		// once.
			    		currentTimeView.removeCallbacks (progressUpdater);
			    		currentTimeView.postDelayed (progressUpdater, 1000);
			    	}
				}
	    	}
	    	else {
	    		setTimeText ("0:00");
	    	}
    	
	    	// Buttons are updated even when the service is inactive, and then show play.
	    	updatePlayPauseButtons (audioService.isPlaying ());
    	}
    } // updatePlaybackUi
    
    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not. It uses
     * the seek bar when one has been looked up and otherwise updates only the time text. A
     * position of -1 shows "0:00", and SeekBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable () {
		public final void run () {
			if (audioService != null) {
				if (seekBar != null) {
					int elapsedTime = audioService.getPosition ();
					if (elapsedTime != -1) {
						seekBar.setProgress (elapsedTime);
						setTimeText (TimeFormatter.format (elapsedTime));
					}
					else {
						seekBar.setProgress (elapsedTime);
						setTimeText ("0:00");
					}
					
					if (audioService.isPlaying ()) {
				    	seekBar.postDelayed (progressUpdater, 1000);
				    }
				}
				else {
					int elapsedTime = audioService.getPosition ();
					if (elapsedTime != -1) {
						setTimeText (TimeFormatter.format (elapsedTime));
					}
					else {
						setTimeText ("0:00");
					}
					
					if (audioService.isPlaying ()) {
				    	currentTimeView.postDelayed (progressUpdater, 1000);
				    }
				}
			}
		}
	};
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's instance and carry the repeat and shuffle modes over. NOT_LOADED starts an
     * expansion, and an ERROR status of ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver
    	extends BroadcastReceiver
	{
		@Override
	    public void onReceive (Context context, Intent intent) {
	        String action = intent.getAction ();
	        if ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
	        	// Decided before the playlist is replaced, because isSamePlaylist compares against
	        	// the old one; a service without a playlist counts as ours.
	        	boolean isServicePlaylist = audioService != null
	        							  && (audioService.getPlaylist () == null
	        							  || audioService.getPlaylist ().isSamePlaylist (playlist));
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode ();
        		// Read while playlist still holds the old instance, so the shuffle mode of the
        		// list shown so far carries over.
        		Playlist.ShuffleMode shuffleMode = currentPlaylistMode ();
        		
        		Playlist instance = Radio97379_PlaylistManager.getCurrentPlaylist ();
        		
        		if (instance != null) {
	    			playlist = instance;
	    			// The saved repeat mode and the current shuffle mode are carried over.
	    			playlist.setRepeatMode (repeatMode);
	    			playlist.setShuffleMode (shuffleMode);
	    			
					applyPlaylistToService (playlist);
		    		
		    		refreshList (getListView ());
		    		
		    		// A loaded playlist is saved again right away.
		    		savePlaylist ();
		    		
	        		// The service gets the new instance only when it was holding this activity's
	        		// playlist or none at all.
	        		if (isServicePlaylist) {
	        			audioService.setPlaylist (playlist);
				    	audioService.syncPlaylist ();
	        		}
	        		
			        updatePlaybackUi ();
			        
			        if (audioService != null) {
						if (isPlaylistActive ()) {
			    			if (audioService.getState () == AudioService.PlaybackState.Paused) {
			    				if (blinker != null) blinker.start ();
			    			}
						}
					}
	        	}
    		}
	        else if ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
	        	expandPlaylist ();
	        }
	        else if ("com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
	        	boolean isServicePlaylist = audioService != null
										  && (audioService.getPlaylist () == null
										  || audioService.getPlaylist ().isSamePlaylist (playlist));
        		
        		Playlist.RepeatMode repeatMode = getRepeatMode ();
        		Playlist.ShuffleMode shuffleMode = currentPlaylistMode ();
        		
        		// Unlike LOADED there is no save here; expandPlaylist asks the manager to save
        		// after expanding.
        		Playlist instance = Radio97379_PlaylistManager.getCurrentPlaylist ();
        		
        		if (instance != null) {
	    			playlist = instance;
	    			playlist.setRepeatMode (repeatMode);
	    			playlist.setShuffleMode (shuffleMode);
	    			
	    			applyPlaylistToService (playlist);
		    		refreshList (getListView ());
		    		
	        		if (isServicePlaylist) {
	        			audioService.setPlaylist (playlist);
				    	audioService.syncPlaylist ();
	        		}
	        	}
        		
        		// The progress is hidden even when the manager has no playlist to hand over.
        		hideRefreshProgress ();
        	}
	        else if (! "com.selrinex.Radio97379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)
	        		&& "com.selrinex.Radio97379.PlaylistManager.broadcast.ERROR".equals (action)) {
	        	// The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
	        	// other string; only ERROR_EXPANDING has an effect.
	        	String statusText = intent.getStringExtra ("com.selrinex.PlaylistManager.extra.STATUS");
	        	if (statusText != null) {
	        		PlaylistStatus status = PlaylistStatus.valueOf (statusText);
	        		switch (status) {
		        		case ERROR_EXPANDING:
		        			hideRefreshProgress ();
		        			break;
		        		default:
		        			break;
	        		}
	        	}
	        }
	    }
    } // PlaylistManagerReceiver
	
	public class AudioCacheServiceReceiver
    	extends BroadcastReceiver
	{
		Radio97379 activity;
		
		@Override
	    public void onReceive (Context context, Intent intent) {
	    }
    } // AudioCacheServiceReceiver

    /**
     * Reacts to AudioService broadcasts only while this playlist is the service's, so a service
     * playing another playlist leaves this screen unchanged.
     */
    public class AudioServiceReceiver
    	extends BroadcastReceiver
	{
    	public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
        
            if (isPlaylistActive ()) {
		    	if ("com.selrinex.broadcast.STATE_CHANGED".equals (action)) {
		    		String stateName = intent.getStringExtra ("com.selrinex.extra.STATE");
		    		intent.getIntExtra ("com.selrinex.extra.PLAYER_TYPE", 0);
		    		
	                // The STATE extra must name an AudioService.PlaybackState constant, since
	                // valueOf throws for null or unknown names.
	                switch (AudioService.PlaybackState.valueOf (stateName)) {
	                    // While preparing, the pause button is shown and the time restarts at
	                    // "0:00" before playback begins.
	                    case Preparing:
	                    	if (audioService != null) {
	                    		setTrackTitle (audioService.getNowPlayingText ());
	                    	}
	                    	updatePlayPauseButtons (true);
	                    	showTimeView ();
		                    if (seekBar != null) seekBar.setProgress (0);
		                    setTimeText ("0:00");
	                    	break;
	                    case Stopped:
	                    	resetSeekBar ();
	                    	updatePlayPauseButtons (false);
	                    	showTimeView ();
	                    	
	                    	// On stop, the title is cleared unless it already shows the no_track
	                    	// text.
	                    	if (statusText != null && ! statusText.equals (getString (R.string.no_track))) {
				                setTrackTitle ("");
			                }
	                    	break;
	                    case Playing:
		                    // updatePlaybackUi also restarts the once-a-second progress updater.
		                    updatePlaybackUi ();
		                    updatePlayPauseButtons (true);
		                    showTimeView ();
	                        break;
	                    case Paused:
				            updatePlayPauseButtons (false);
	                        if (blinker != null) {
	                        	blinker.start ();
	                        }
	                        break;
	                    default:
	                    	break;
	                }
					
					// Every state change redraws the list so the rows can show the new state.
					BaseAdapter adapter = (BaseAdapter) getListAdapter ();
					if (adapter != null) adapter.notifyDataSetChanged ();
		    	}
		    	else if ("com.selrinex.broadcast.POSITION_CHANGED".equals (action)) {
		    		// The seek bar is looked up here as well because onStop drops the reference; a
		    		// missing SEEK_POSITION extra reads as 0.
		    		if (seekBar == null) {
		    			seekBar = (SeekBar) findViewById (R.id.seekbar);
		    		}
		    		if (seekBar != null) {
	                    int time = intent.getIntExtra ("com.selrinex.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress (time);
	                    setTimeText (TimeFormatter.format (time));
	                }
	            	else {
	            		int time = intent.getIntExtra ("com.selrinex.extra.SEEK_POSITION", 0);
	                    setTimeText (TimeFormatter.format (time));
	            	}
		    	}
		    	else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
		    		String displayText = intent.getStringExtra ("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. While the service is stopped a new
                    // text is shown as empty, unless the title already shows no_track. For
                    // example, a stopped service sending "Song" while the title reads "Song"
                    // leaves the title blank.
                    if (displayText == null || displayText.length () == 0) {
                    	displayText = getString (R.string.no_track);
                    }
                    else if (audioService != null
                    	&& audioService.getState () == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals (getString (R.string.no_track))) {
                        	displayText = "";
		                }
                    }
                    setTrackTitle (displayText);
            	}
		    	else if (! "com.selrinex.broadcast.TRACK_CHANGED".equals (action)
		    			&& "com.selrinex.broadcast.ERROR".equals (action)) {
		    		// The error message is shown in the title line; TRACK_CHANGED changes nothing
		    		// here.
		    		String errorText = intent.getStringExtra ("com.selrinex.extra.ERROR_MESSAGE");
		    		if (errorText != null) {
		    			setTrackTitle (errorText);
		    		}
		    	}
            }
    	} // onReceive
    } // AudioServiceReceiver
    
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist (long maxAge) {
    	Intent intent = new Intent ("com.selrinex.Radio97379.PlaylistManager.action.LOAD", null, this, Radio97379_PlaylistManager.class);
    	intent.putExtra ("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97379_playlist.json");
        intent.putExtra ("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService (intent);
    }
    
    private void savePlaylist () {
    	Intent intent = new Intent ("com.selrinex.Radio97379.PlaylistManager.action.SAVE", null, this, Radio97379_PlaylistManager.class);
        intent.putExtra ("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97379_playlist.json");
        // The playlist is handed to the manager before the SAVE request is started.
        Radio97379_PlaylistManager.setCurrentPlaylist (playlist);
        
        startService (intent);
    }
	
	private void updatePlayPauseButtons (boolean active)
	{
		// Playing counts only for this activity's playlist; with the service busy on another
		// playlist, play stays visible.
		boolean isActive = active && isPlaylistActive ();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            playButton.setVisibility (isActive ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
            pauseButton.setVisibility (isActive ? View.VISIBLE : View.GONE);
		}
	}
    
    /**
     * Shows a message in a toast pop-up window.
     * @param text The text to show in the popup window.
     */
    private void showToast (String text)
    {
    	// Null or empty text shows nothing; otherwise the shared toast is created once and its
    	// text replaced.
    	if (text != null && text.length () > 0) {
	        if (toast == null) {
	            toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	        	toast.setText (text);
		        toast.show ();
	        }
    	}
    }
    
    /**
     * Updates the view showing the playback position of the currently playing track.
     * @param text The text to display in the progress view.
     */
    private void setTimeText (String text)
    {
    	// Looked up lazily since the controls may be missing; without the view the text is
    	// dropped.
    	if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		
        if (currentTimeView != null) {
        	currentTimeView.setText (text);
        }
    }
    
	private void setTrackTitle (String text) {
		// statusText is stored even when the view is missing, so the receiver's no_track checks
		// and the saved state still see the latest text.
		statusText = text;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText (text);
        }
    }

}
