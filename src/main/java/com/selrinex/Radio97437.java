/*
 * Shows a radio playlist as a list and drives playback by binding to AudioService and sending it
 * play, pause, stop, previous and next intents. When Playlist.isExpandable allows it, the playlist
 * comes from Radio97437_PlaylistManager, which is asked by intent to load, expand or save it. The
 * manager answers with broadcasts that PlaylistManagerReceiver turns into setupList and
 * syncServicePlaylist calls; otherwise the playlist is built directly from string-array resources
 * in onCreate. AudioServiceReceiver copies the service's state, position and now-playing text into
 * the controls, but only while isPlayingPlaylist holds. Receivers and the service binding are set
 * up in onStart and released in onStop. Shuffle and repeat modes persist in shared preferences,
 * and the list scroll position persists in the activity's own preferences.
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
import com.selrinex.CacheItem.CacheState;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio97437 extends SherlockListActivity implements View.OnClickListener { 

 	 /**
 	  * The playlist behind the list. It is replaced by a loaded or expanded playlist from the
 	  * playlist manager, or by the service's own instance when onServiceConnected finds that the
 	  * two match, so the adapter has to be repointed whenever it changes.
 	  */
 	 private Playlist playlist;
     
     /**
      * Shared across instances and used in onCreate to resolve the "list" action bar setup passed
      * to ThemeHelper.setupActionBar.
      */
     private static ThemeHelper.ThemeResolver helper = new ThemeHelper.ThemeResolver();
	
     /**
      * Cancelled and cleared in onStop so a pending cache pass doesn't touch the list after the
      * activity stops.
      */
     private CacheStatusTask cacheTask;
     /**
      * Cleared when the cache service disconnects.
      */
     private CacheLoadTask progressUpdater;
    
     private static boolean enabled = true;
     
     /**
      * Null until onCreateOptionsMenu keeps the refresh item. showRefreshing falls back to setting
      * startProgressWhenReady while it is null.
      */
     private MenuItem refreshMenuItem;
     /**
      * A spinner request that arrived before the options menu existed. onCreateOptionsMenu honours
      * it, and it is saved in instance state so it survives rotation.
      */
     private boolean startProgressWhenReady;
     /**
      * Whether the refresh action stays in the options menu. It is true whenever the playlist is
      * expandable, because refreshing means expanding again.
      */
     private boolean needRefreshAction;
     
     // Track information
     boolean showingTrackInfo;
     /**
      * The inflated body of the track info dialog. onSaveInstanceState reads its scroll view to
      * keep the reading position.
      */
     private View trackInfoView;
     
     /**
      * Vertical scroll offset of the info dialog's scroll view. It is saved in the bundle and
      * reapplied with a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info
      * arrives.
      */
     int trackInfoScrollY;
     
     /**
      * The info strings below are what onPrepareDialog shows. A null or empty value hides that
      * section's heading, line and text views.
      */
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
	 /**
	  * The item whose info is being fetched. It is non-null only while the progress dialog is
	  * pending, and it is saved as "GettingTrackInfo" so a recreated activity knows a fetch was
	  * under way.
	  */
	 AudioItem trackInfoItem;
	 /**
	  * The running metadata or track-info task, kept so the progress dialog's cancel listener and
	  * onDestroy can cancel it.
	  */
	 TrackInfoTask trackInfoLoadTask;

	 /**
	  * List view state taken in onSaveInstanceState or onRestoreInstanceState, applied once in
	  * onResume and then cleared.
	  */
	 private Parcelable savedListState;
     /**
      * Added to list row positions to form playlist indexes in the click and context menu
      * handlers.
      */
     private int listOffset;     
 	     
 	 /**
 	  * Sound type codes passed to SetRingtoneService and mapped to display names by
 	  * getRingtoneTypeName. Any other value makes that method throw.
 	  */
 	 private static final int RINGTONE_TYPE_RINGTONE = 1;
 	 private static final int RINGTONE_TYPE_NOTIFICATION = 2;
 	 private static final int RINGTONE_TYPE_ALARM = 4;
 	 
 	 /**
 	  * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO
 	  * starts a fetch that ends by showing DIALOG_SHOW_TRACK_INFO.
 	  */
 	 private static final int DIALOG_ABOUT = 0;
 	 static final int DIALOG_SHOW_TRACK_INFO = 2;
 	 static final int DIALOG_GETTING_TRACK_INFO = 3;
 	 
 	 // Context menu groups
 	 private static final int GROUP_RINGTONE = 1;
 	 /**
 	  * Context menu group ids choose the action in onContextItemSelected, while each item's own id
 	  * carries the list row position.
 	  */
 	 private static final int GROUP_NOTIFICATION = 2;
 	 private static final int GROUP_ALARM = 3;
 	 private static final int GROUP_SHARE = 4;
 	 private static final int GROUP_TRACK_INFO = 6;
 	 private static final int GROUP_OFFLINE_PLAY = 11;
 	 private static final int GROUP_OFFLINE_SAVE = 12;
 	 private static final int GROUP_OFFLINE_STOP = 13;
 	 private static final int GROUP_PLAY = 14;
 	 private static final int GROUP_PLAY_NOW = 15;
 	 private static final int GROUP_PAUSE = 16;
 	 private static final int GROUP_STOP = 17;
 	 private static final int GROUP_RESET_POSITION = 18;
 	 private static final int GROUP_OFFLINE_DELETE = 19;
 	 
 	 /**
 	  * Shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE as enum names.
 	  */
 	 private static final String PREFS_NAME = "com.selrinex.AudioActivity";
 	 /**
 	  * File name handed to the playlist manager on every load, expand and save request, so all
 	  * three work on the same stored playlist.
 	  */
 	 private static final String PLAYLIST_FILENAME = "Radio97437_playlist.json";
 	 
 	 /**
 	  * All three receivers are created and registered in onStart only when null, then unregistered
 	  * and nulled in onStop. The null check keeps them from being registered twice.
 	  */
 	 private PlaylistManagerReceiver playlistReceiver;
	 private AudioServiceReceiver audioServiceReceiver;
	 private SetRingtoneReceiver ringtoneReceiver;
 	 
	 /**
	  * Set from the binder on connection and cleared only in onDestroy. onServiceDisconnected only
	  * clears audioBound, so later calls may still reach this reference.
	  */
	 private AudioService audioService;
	 /**
	  * audioBound becomes true on connection. bindPending is set when bindService has been
	  * requested, which stops onStart from binding a second time before the connection arrives.
	  * onStop resets both after unbinding.
	  */
	 private boolean audioBound = false;
	 private boolean bindPending = false;
	 
	 /**
	  * Set when cacheConnection connects. Every context-menu cache action falls back to an intent
	  * to AudioCacheService while it is null.
	  */
	 private AudioCacheService cacheService;
	 private boolean cacheBound;
	 
	 /**
	  * Refreshed from PodcastPreferences in each onStart.
	  */
	 private PlayerType playerType = PlayerType.STREAM;
			
 	 /**
 	  * These flags gate which sound and share entries onCreateContextMenu offers and which ones
 	  * onContextItemSelected acts on. Ringtone, notification and alarm start disabled.
 	  */
 	 private boolean ringtoneEnabled = false;
 	 private boolean notificationEnabled = false;
 	 private boolean alarmEnabled = false;
 	 private boolean shareEnabled = true;

 	 /**
 	  * When false, onCreateOptionsMenu removes the share item instead of wiring a
 	  * ShareActionProvider.
 	  */
 	 private boolean shareMenuEnabled = false;

     /**
      * -1 means not resolved yet. onCreate fills it from ThemeHelper.getThemeId, and it then
      * themes the action bar and the app name used in share text.
      */
     int themeColor = -1;
     /**
      * Display rotation recorded at creation.
      */
     private int rotation = -1;
     
     /**
      * Flipped on every blink tick to alternate the time view between visible and invisible.
      */
     private boolean timeVisible = false;
     
     /**
      * Main-thread handler used to post dialog removal and display from the track info fetch
      * paths.
      */
     private final Handler handler = new Handler();
     
     /**
      * One reused toast, so repeated mode toggles replace the shown text instead of queuing a
      * toast each.
      */
     private Toast statusToast = null;
    
     /**
      * True only when the activity is created without saved state. It makes track 0 start once
      * both the playlist and the service exist, either in setupList or in onServiceConnected,
      * whichever sees both first.
      */
     private boolean firstLaunch;
     /**
      * True between onRetainNonConfigurationInstance and the next onPause.
      */
     private boolean retainingConfig;
     
     /**
      * Whether the playlist goes through the playlist manager. It is recomputed in onCreate unless
      * the manager is busy during a restore, in which case the saved value is kept. It controls
      * reloading in onRestart and saving in onStop.
      */
     private boolean playlistExpandable;
     
     // UI
     private SeekBar seekBar;
 	 /**
 	  * View references are looked up lazily with findViewById. onStop nulls trackTitleView and
 	  * seekBar so they are fetched again after restart.
 	  */
 	 private TextView currentTimeView;
 	 private TextView trackTitleView;
 	 private ImageView albumArtView;
 	 /**
 	  * Last text given to setTrackTitle, saved as "StatusText" and re-shown in onCreate. Several
 	  * handlers compare it with the no_track string.
 	  */
 	 private String statusText;  
 	 
 	 /**
 	  * The buttons are looked up in onCreate or in updatePlayPauseButtons; play and pause swap
 	  * visibility depending on the playback state.
 	  */
 	 private ImageButton playButton;
 	 private ImageButton pauseButton;
 	 private ImageButton stopButton;

 	 /**
 	  * Binding callbacks for AudioService. On connect, the activity's playlist and the service's
 	  * queue are reconciled before any auto-start.
 	  */
 	 private ServiceConnection serviceConnection = new ServiceConnection() {
 		 
 		@Override
 	    public final void onServiceConnected(final ComponentName name, final IBinder service) {
 			// Assumes the binder returned by the service is a ServiceBinder.
 			audioService = (AudioService) ((ServiceBinder) service).getService();
 			audioBound = true;
 			
 			// Refreshes the controls right away in case the service is already playing this
 			// playlist.
 			updatePlaybackUi();
 			
 			// Reconnecting while this playlist is paused resumes the blinking time display that
 			// onStop turned off.
 			if (audioService != null &&
 				isPlayingPlaylist() && 
 				audioService.getState() == PlaybackState.Paused) {
 				startTimeBlink();
 			}
 			
 			if (playlist != null && audioService != null) {
 				Playlist audioPlaylist = audioService.getPlaylist();				 		
	 			// An empty or missing service queue takes ours. Auto-play is turned off so nothing
	 			// starts until an explicit play intent arrives.
	 			if (audioPlaylist == null || audioPlaylist.size() == 0) {
	 				// Service has no queue yet
	 				audioService.setPlaylist(playlist);
	 				audioService.syncPlaylist();
	 				audioService.setAutoPlay(false);
	 			} else if (playlist.matches(audioPlaylist)) {
	 				// When the service already holds a matching playlist, the activity adopts the
	 				// service's instance so both share one current index and state. The adapter is
	 				// repointed to that instance.
	 				playlist = audioPlaylist;
	 				audioService.syncPlaylist();
	 				audioService.setAutoPlay(false);

	 				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	 				if (adapter != null) {
	 					adapter.setPlaylist(audioPlaylist);
	 				}
		 		} 
 				
 				// Worked case: on a fresh launch with the service stopped, track 0 starts; if the
 				// service is paused on another playlist, track 0 also starts; if it is paused on
 				// this playlist or already playing, nothing is started. The flag is cleared either
 				// way.
 				if (Radio97437.this.firstLaunch) {
		 			if (audioService.isStopped() || 
		 				(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
		 				playTrack(0);
		 			}
		 			Radio97437.this.firstLaunch = false;
		 		}
 			}
 		}
 		      
 		@Override
 		public final void onServiceDisconnected(final ComponentName name) {
 			// Only the flag is cleared; audioService keeps its last reference.
 			audioBound = false;
 		} 	  
 	};
 		
 	 
 	 /**
 	  * Binding callbacks for AudioCacheService. On connect it immediately requests a fixed cache
 	  * item by name.
 	  */
 	 private ServiceConnection cacheConnection = new ServiceConnection() {
 			 
 		@Override
 	    public final void onServiceConnected(final ComponentName name, final IBinder service) {
 			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
 			cacheBound = true;
 			
 			// Uses the cache service as soon as it is bound, since it is known to be non-null
 			// here.
 			cacheService.requestItem("Radio97437_cache.dat");
 		}
 		      
 		@Override
 		public final void onServiceDisconnected(final ComponentName name) {
 			cacheBound = false;
 			progressUpdater = null;
 		} 	  
 	};
 	
 	 // Makes the current time flash while playback is paused
 	 private BlinkTimer timedBlinker = new BlinkTimer(new Runnable() {

 		 @Override
  		 public final void run() {

 			 // Each tick applies the current flag and then flips it, so consecutive ticks
 			 // alternate between showing and hiding the time. The view is left alone when it
 			 // hasn't been looked up yet.
 			 if (currentTimeView != null) {
 				 if (timeVisible) {
 					 currentTimeView.setVisibility(View.VISIBLE);
 				 } else {
 					 currentTimeView.setVisibility(View.INVISIBLE);
 				 }

 				 timeVisible = !timeVisible;
 			 }  
 		 }
 	 });
 	
 	
 	/**
 	 * Mirrors AudioService broadcasts (state, position, now-playing text, errors) into the title,
 	 * time, seek bar and buttons.
 	 */
 	public class AudioServiceReceiver extends BroadcastReceiver {
		 
 		 /**
 		  * Handle intents from the audio service
 		  */
 		 @Override
 		 public void onReceive(Context context, Intent intent) {

 			String action = intent.getAction();
			
	 		// Every broadcast is ignored unless this activity's playlist is the one loaded in the
	 		// service, so playback of another list doesn't drive these controls.
	 		if (isPlayingPlaylist()) {
		 		if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					
					// valueOf throws when the extra is missing or names no PlaybackState constant.
					final PlaybackState state = PlaybackState.valueOf(stateName);
					
					switch (state) {
						// A new track is starting: show its title, show pause, stop any blink and
						// zero the seek bar and time.
						case Preparing:							
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());						
							}
							
							updatePlayPauseButtons(true);
							
							stopTimeBlink();
							
							if (seekBar != null) {
								seekBar.setProgress(0);						
							}
							setTimeText("0:00");
							
							break;
							
						case Stopped:
							
							// Stopped clears the progress and the title, but a title that already
							// reads no_track is kept so the empty-list message stays.
							resetProgress();

							updatePlayPauseButtons(false);
							
							stopTimeBlink();
							
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							
							break;
							
						case Playing:									 
							// updatePlaybackUi restarts the one-second progress loop now that the
							// service reports playing.
							updatePlaybackUi();
							
							updatePlayPauseButtons(true);
							
							stopTimeBlink();
							
							break;
							
						case Paused:
							
							updatePlayPauseButtons(false);
				 			
				 			// Paused shows play and makes the current time blink until playback
				 			// resumes or stops.
				 			startTimeBlink();
							
							break;
							
							default:
								break;
					}							

					// Update the list background
					
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					// Rows are drawn according to the playback state, so every state change
					// redraws the list.
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
													
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						// Both branches show the same time text. onStop clears the seek bar, so it
						// is looked up again above.
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);						
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {				
										
					String title = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// Worked cases: null or empty text becomes no_track; any other text while the
					// service is stopped becomes blank unless the shown status is already
					// no_track; otherwise the text is shown as given.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null) {
						PlaybackState state = audioService.getState();
						if (state == PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
					
					setTrackTitle(title);							
								
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
					
					// Nothing to do
																				
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					
					String errorMsg = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						// Errors reuse the title line; a missing message leaves the title
						// unchanged.
						setTrackTitle(errorMsg);
					}
					
				}
	 		}
 		 } 
 	 } 
 	
 	
 	/**
 	 * Listens for the results of SetRingtoneService; both the success and error actions are
 	 * accepted and currently produce no visible change.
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
 		
 		Radio97437 activity;
 		
 		@Override
 		public void onReceive(Context context, Intent intent) {
 		}
 	}
 	 
 	 
 	 /**
	   * Receives playlist-related status broadcasts and takes the appropriate action
	   */
	 public class PlaylistManagerReceiver extends BroadcastReceiver {

		 /**
		  * Acts on replies from Radio97437_PlaylistManager. Loaded or expanded playlists replace
		  * the shown one, a missing stored playlist triggers an expansion, and an expansion error
		  * stops the refresh spinner.
		  */
		 @Override
		 public void onReceive(Context context, Intent intent) {		

			 String action = intent.getAction();				 

			 if ("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked cases: with no bound service the flag becomes false. With a service whose
				// playlist is a different one it becomes false. With a service whose playlist is
				// null or the same one it stays true, and the new playlist is then pushed to the
				// service below.
				boolean playlistWasPlaying = true;
				 
				if (audioService == null || 
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistWasPlaying = false;
				}
									
				// Every loaded or expanded playlist starts with the saved repeat mode and the
				// shuffle mode from getPlaylistMode.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();				
					
				// The manager hands over the playlist through a static slot instead of the
				// broadcast itself.
				Playlist loadedPlaylist = Radio97437_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
												
					// Passes the new playlist to the service while keeping the service's current
					// track index and playback state.
					syncServicePlaylist(playlist);
						
					Radio97437.this.setupList(getListView());
					
					// Writes the loaded playlist straight back so the stored copy matches what is
					// shown, including the modes just applied.
					Radio97437.this.savePlaylist();
					
					// Pushed a second time so the service's queue is definitely this instance when
					// it was already playing this playlist.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				
					updatePlaybackUi();
					
					// Reloading while this playlist is paused restarts the blinking time.
					if (audioService != null && 
							isPlayingPlaylist() && 
							audioService.getState() == PlaybackState.Paused) {
					 	startTimeBlink();
					} 					
				}														
						
			 } else if ("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				 		
				// No stored playlist, so expand from resources
				expandPlaylist();
																	
			 } else if ("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
																							
				// Same reconciliation as PLAYLIST_LOADED, but there is no explicit save, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean playlistWasPlaying = true;
				
				if (audioService == null || 
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistWasPlaying = false;
				}
									
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();				
					
				Playlist loadedPlaylist = Radio97437_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
												
					syncServicePlaylist(playlist);
						
					Radio97437.this.setupList(getListView());
					
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				
				// The spinner stops whether or not a playlist was handed over.
				hideRefreshing();
										
			 } else if ("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Nothing to do
				
            } else if ("com.selrinex.Radio97437.PlaylistManager.broadcast.ERROR".equals(action)) {
									
				// The status is sent as an enum name. valueOf throws if it names no PlaylistStatus
				// constant, and only ERROR_EXPANDING has any effect.
				String statusMsg = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS"); 
				if (statusMsg != null) {
					
					PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
							
						default:
							break;
					}
				}		
											
			 }
		 }
		 
	}
 	 

     // UI updaters
	 private final Runnable progressRunnable = new Runnable() {
		
		 @Override
		 public final void run() {
			 
			 // Each run shows the service position, with -1 meaning no position and shown as 0:00.
			 // It reposts itself after 1000 ms only while the service reports playing, so the loop
			 // ends by itself when playback pauses or stops.
			 if (audioService != null) {
				 
				 if (Radio97437.this.seekBar != null) {
					 
					 int position = audioService.getPosition();
					 
					 if (position != -1) {							 
						 Radio97437.this.seekBar.setProgress(position);
						 Radio97437.this.setTimeText(
								 TimeFormatter.format(position));
					 } else { 
						 Radio97437.this.seekBar.setProgress(position);
						 Radio97437.this.setTimeText("0:00");
					 }
					 
					 if (audioService.isPlaying()) {
						 // Posted on the seek bar when there is one, otherwise on the time view.
						 Radio97437.this.seekBar.postDelayed(
								Radio97437.this.progressRunnable, 1000);
					 } 
					 
				 } else { 
					 int position = audioService.getPosition();
					 if (position != -1) {							 
						 Radio97437.this.setTimeText(
								 TimeFormatter.format(position));									 
					 } else {
						 Radio97437.this.setTimeText("0:00");
					 }
					 
					 if (audioService.isPlaying()) {
						 Radio97437.this.currentTimeView.postDelayed(
								Radio97437.this.progressRunnable, 1000);
					 }
				 }
			 }			 
			 
		 }
     };  
	 
	 
	 /**
	  * Background pass over the playlist that reconciles each item's cache entry with the file
	  * system and with the audio service. It returns whether anything changed, so the list is
	  * redrawn only when needed.
	  */
	 final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
		    
		 	/** Parent activity */
		    Radio97437 activity;
		 		 
		 	/**
		 	 * Updates status indicators based on cache item states for
		 	 * all items in the playlist.
		 	 */
			@Override
			protected final Boolean doInBackground(Object... args) {
				
				boolean changed = false;
				
				if (activity.playlist != null && 
					activity.cacheService != null) {
						
					// Completed items count as kept only when caching is enabled. auto-download
					// applies only to items still QUEUED.
					boolean keepExisting = CacheSettings.isCacheEnabled();
					boolean autoDownload = CacheSettings.isAutoDownload();
					
					if (activity.audioService != null) {
						boolean playlistWasPlaying = false;
						
						playlistWasPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						
						// When this playlist isn't the service's playlist, an empty item stands in
						// for the current one, so no row can match as playing.
						AudioItem currentAudioItem = playlistWasPlaying ? 
													 activity.audioService.getCurrentItem() : AudioItem.empty();
						
						int itemCount = activity.playlist.size();
						
						for (int i = 0; i < itemCount; i++) {
							// Abort if task has been cancelled
							if (isCancelled()) {
								break;
							}
							
							AudioItem item = activity.playlist.getItem(i); 
							if (item != null) {
								String uri = item.getUri();
								
								boolean isPlayingItem = item.isSameAs(currentAudioItem);
								
								if (activity.cacheService.hasItem(uri)) {
									CacheItem cacheItem = activity.cacheService.getItem(uri);
									if (cacheItem.isComplete()) {
										
										// Short-circuit order matters here. With caching disabled,
										// every complete item is marked as not saved without
										// touching the disk; otherwise the cached file must exist
										// at the cache service's path.
										boolean fileExists = keepExisting && 
															 activity.cacheService != null && 
															 uri != null &&
															 uri.length() > 0 &&
															 new File(activity.cacheService.getFilePath(uri)).exists();
										
										if (!fileExists) {
											// Set as not retained
											activity.cacheService.setSaved(uri, false);
											changed = true;
										}										
									}
																		
									CacheState state = cacheItem.getState();
									// Queued items are downloaded only when they are cacheable and
									// not live streams.
									if (autoDownload && state == CacheState.QUEUED) {
										
										if (item.isCacheable() &&
											!item.getType().isLiveStream()) {
											activity.cacheService.downloadItem(
													item.getUri(), false, false);
										}
										
									} else if (state == CacheState.PLAYING || 
											   state == CacheState.STREAMING) {
																				
										// Clears a PLAYING or STREAMING mark left on any row that
										// isn't the service's current track of this playlist.
										if (!playlistWasPlaying || !isPlayingItem) {
											// Set as stopped
											activity.cacheService.setState(uri, CacheState.STOPPED);
											changed = true;
										}

									}
								}
								
								// The current row takes its mark from the service: STREAMING when
								// playing a stream, PLAYING when playing otherwise, and PAUSED
								// when paused. changed is set even if the mark was already the
								// same.
								if (playlistWasPlaying) {
									if (isPlayingItem) {
										if (activity.audioService.isPlaying()) {
										
											if (activity.audioService.isStreaming()) {
												// Set as streaming
												activity.cacheService.setState(uri, CacheState.STREAMING);
												changed = true;
											} else {
												// Set as playing
												activity.cacheService.setState(uri, CacheState.PLAYING);
												changed = true;
											}
											
										} else if (activity.audioService.isPaused()) {
											// Set as paused
											activity.cacheService.setState(uri, CacheState.PAUSED);
											changed = true;
										}
									} 
								}
							}
						}							
					} else {
						// Without a bound audio service only the saved-file check runs; playing
						// marks are left alone.
						int itemCount = activity.playlist.size();
						
						for (int i = 0; i < itemCount; i++) {
							// Abort if task has been cancelled
							if (isCancelled()) {
								break;
							}
							
							AudioItem item = activity.playlist.getItem(i); 
							if (item != null) {
								String uri = item.getUri();
								
								if (activity.cacheService.hasItem(uri)) {
									CacheItem cacheItem = activity.cacheService.getItem(uri);
									if (cacheItem.isComplete()) {
										
										boolean fileExists = keepExisting && 
															 activity.cacheService != null && 
															 uri != null &&
															 uri.length() > 0 &&
															 new File(activity.cacheService.getFilePath(uri)).exists();
										
										if (!fileExists) {
											// Set as not retained
											activity.cacheService.setSaved(uri, false);
											changed = true;
										}										
									}
																		
								}
								
							}
						}							
					}
					
				}
				
				return new Boolean(changed);
			}
						
			/**
			 * Once cache-related initialization has completed, perform any
			 * needed UI updates.
			 */
			@Override
			protected final void onPostExecute(Boolean result) {
				// A cancelled task or an unchanged cache leaves the list undisturbed.
				if (!isCancelled() && result) {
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
   	 
   	 
   	 /**
   	  * Builds the screen and its controls, themes the action bar, restores track-info and refresh
   	  * state from the bundle, and then either asks the playlist manager for the playlist or builds
   	  * it directly from resources.
   	  */
   	 @SuppressWarnings("deprecation")
	@Override
   	 public void onCreate(Bundle savedInstanceState) { 
   		 super.onCreate(savedInstanceState);
        
    	 	setContentView(R.layout.audio_list);
    	 	
    	 	// The control bar is inflated from a stub into radio_controls. Using NO_ID keeps the
    	 	// inflated views' own ids, so the lookups by id below still find play, pause and stop.
    	 	// A failed inflate hides the stub.
    	 	ViewStub ctlStub = (ViewStub) this.findViewById(R.id.music_controls);
    	 	if (ctlStub != null) {
    	 		ctlStub.setLayoutResource(R.layout.radio_controls);
    	 		ctlStub.setInflatedId(View.NO_ID);
    	 		
    	 		View contents = ctlStub.inflate();
    	 		
    	 		if (contents == null) {
    	 			ctlStub.setVisibility(View.GONE);
    	 		} else {
    	 			
    	 			TextView embeddedText = (TextView) contents.findViewById(R.id.track_title);
    	 			if (embeddedText != null) {
    	 				try {
    	 					// An unparsable colour is ignored and the layout's own colour stays.
    	 					embeddedText.setTextColor(
    	 							ColorParser.parse("#bebebe"));
    	 				} catch (IllegalArgumentException e) {
    	 					// Ignore				
    	 				}
    	 			}
    	 		}
    	 	}
    	 	
    	 	// Set player controls
    	 	if (playButton == null) {
    	 		playButton = (ImageButton) findViewById(R.id.play);
    	 	}
    	 	// The activity itself is the click listener; onClick tells the buttons apart by view
    	 	// id.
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

            // Resolved only once; -1 marks it as not yet known.
            if (themeColor == -1) {
            	themeColor = ThemeHelper.getThemeId(this);
            }
            
         	// Theme the action bar
    	 	final ActionBar ab = getSupportActionBar();
         	if (ab != null) {
         		ThemeHelper.setupActionBar(ab, false, helper.resolve(this, "list"));
         		ThemeHelper.applyTheme(this, ab, themeColor);
         	}

         	final ListView lv = getListView();         
         	// Long-pressing a row opens the menu built in onCreateContextMenu.
         	registerForContextMenu(lv);
         	
         	boolean showTrackInfo = false;
         	
         	if (savedInstanceState != null) {
        		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        		
        		// A saved "GettingTrackInfo" item means a fetch was in progress when the previous
        		// instance went away.
        		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        		if (trackInfoItem != null) {
        			showTrackInfo = true;
        		}
        	
        		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");			
        	
        		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);			
        		
        		statusText = savedInstanceState.getString("StatusText");
        		if (statusText != null) {
        			// Re-shows the last status text before any service broadcast arrives.
        			setTrackTitle(statusText);
        		}
        		
        		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        		
            	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            } 

         	// Derived from the bundle, so a rotation never counts as a first launch.
         	firstLaunch = savedInstanceState == null;   

         	// Only when the manager is idle does the activity decide between the manager path and
         	// building from resources.
         	if (!Radio97437_PlaylistManager.isLoadingOrExpanding(this)) {
         		// Check whether the playlist can be expanded
         		
         		playlistExpandable = Playlist.isExpandable(this, 
         									 R.array.Radio97437_track_types, 
         									 R.array.Radio97437_track_files);
         		
         		if (playlistExpandable) {
         			needRefreshAction = true;
             	
             		// Worked number: the usual maximum age is 3600 × 1000 × 24 = 86,400,000 ms,
             		// one day. It drops to 0 when restoring with the info dialog showing or a
             		// fetch pending.
             		long maxAgeHours = (!showingTrackInfo && 
             				    	    showTrackInfo == false) ? 24 : 0; 
             	
                 	loadPlaylist(3600L * 1000L * maxAgeHours);
             	} else {         		
                	// A playlist that can't be expanded is built directly from the track resource
                	// arrays, with repeat OFF and the stored or default shuffle mode.
                	playlist = new Playlist.PlaylistBuilder(this)  
                			.setFolder("Radio97437/radio_playlist_464585_378700_97437")
                			.setResources(this, 
                	        		 R.array.Radio97437_track_files,
                	        		 R.array.Radio97437_track_titles,	        		 
                	        		 R.array.Radio97437_track_descriptions, 
                	        		 R.array.Radio97437_track_types) 
                	        .setLoadMode(LoadMode.AUTOMATIC)
                	        .setShuffleMode(getPlaylistMode())
                			.setRepeatMode(RepeatMode.OFF)                		 
                			.setOwner(getClass().getName())
                			.build();                	 
                	
                	setupList(lv);
         		}
         	} else { 
         		// While the manager is busy, a fresh creation still works out whether the playlist
         		// is expandable; a restore keeps the saved value. The playlist itself arrives
         		// later by broadcast.
         		if (savedInstanceState == null) {	
         			playlistExpandable = Playlist.isExpandable(this, 
         					R.array.Radio97437_track_types, 
         					R.array.Radio97437_track_files);
         			needRefreshAction = playlistExpandable;
         		}
            	
            	if (Radio97437_PlaylistManager.isExpanding(this)) {
         			// If the options menu doesn't exist yet, this only records
         			// startProgressWhenReady for onCreateOptionsMenu.
         			showRefreshing();        						
         		}
         	}         
                 
            // Volume keys adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);        	
         	
         	LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
	    	
         	ActivityHelper.init(this);

            // The display's current rotation is stored in rotation when a display is available.
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        	if (display != null) {
        		rotation = display.getRotation();
        	} 
    } 
         
         
    @Override
    protected void onStart() {
 	   // Binds to the audio service if needed, registers the three receivers and refreshes the
 	   // controls. onStop undoes each of these steps.
 	   super.onStart();

 	   LifecycleHelper.onStart(this);
 	   
 	   ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
 	   
 	   playerType = PodcastPreferences.getPlayMode(this);
 		
 		if (!audioBound && !bindPending) {
 			// Bind to service
 			bindPending = true;
 			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
 			// The bind intent carries the start action and a player-type extra of 3, the same
 			// extra value onClick sends with play.
 			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
 			// BIND_AUTO_CREATE starts the service if it isn't running. The connection arrives
 			// later in onServiceConnected.
 			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
 		}

 		// Create and register receiver for audio service events
 		if (audioServiceReceiver == null) {
 			// Lists every action that AudioServiceReceiver handles.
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
 		
 		// Create and register receiver for set-ringtone service events
 		if (ringtoneReceiver == null) {
 			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
 			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
 			filter.addCategory(Intent.CATEGORY_DEFAULT);

 			ringtoneReceiver = new SetRingtoneReceiver();  
 			if (ringtoneReceiver != null) {
 				registerReceiver(ringtoneReceiver, filter);
 			}
 		}
 	
         // Create and register receiver for playlist manager events
 		if (playlistReceiver == null) {
 			// Covers every reply action that PlaylistManagerReceiver handles.
 			IntentFilter filter = new IntentFilter("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
 			filter.addAction("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
 			filter.addAction("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_SAVED");
 			filter.addAction("com.selrinex.Radio97437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
 			filter.addAction("com.selrinex.Radio97437.PlaylistManager.broadcast.ERROR");
 			filter.addCategory(Intent.CATEGORY_DEFAULT);

 			playlistReceiver = new PlaylistManagerReceiver(); 
 			if (playlistReceiver != null) {        
 				registerReceiver(playlistReceiver, filter);
 			}
 		}
 		
 		// Before the connection arrives this does nothing, because audioService is still null.
 		updatePlaybackUi();        
    	
    }
         
    @Override
    protected void onRestart() {
 	   super.onRestart();
 	   
 	   // Re-syncs from the manager's last recorded status. EXPANDED triggers a fresh expansion,
 	   // SAVED reloads the stored playlist with a one-day maximum age, and any other status does
 	   // nothing.
 	   if (playlistExpandable) {
          	
 		   LifecycleHelper.onRestart();
 		  
        	PlaylistStatus playlistStatus = Radio97437_PlaylistManager.readStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (playlistStatus == PlaylistStatus.SAVED) {
    			loadPlaylist(24 * 3600L * 1000L);
    		}
        }
    }
    
    @Override
    protected void onResume() {
 	   super.onResume(); 	

 	   // The list state is applied once and then dropped, so a later resume doesn't jump back to
 	   // it.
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
 	   
 	   // Saving here keeps the scroll position and player state even if the process is killed
 	   // before onStop.
 	   LifecycleHelper.onPause(this);

        super.onPause();
        
        savePlaybackState();  
        
        retainingConfig = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    } 
    
    @Override
    protected void onStop() {
        super.onStop();         

        // Saves the playlist unless the manager is already saving or expanding, so two saves of
        // the same file don't overlap.
        if (playlistExpandable) {
        	if (!Radio97437_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist(); 
        	}
        }
        
        if (cacheTask != null) {
        	// cancel(true) may interrupt the background pass; onPostExecute then skips the redraw.
        	cacheTask.cancel(true);
        	cacheTask = null;
        }  
     
        // Unbind from audio service
        
        if (audioBound) {
    		// Unbinding here is paired with the binding in onStart, so each start/stop cycle binds
    		// exactly once.
    		unbindService(serviceConnection);
    		audioBound = false;
    		bindPending = false;
    	}
        
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart creates and registers fresh ones.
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
        
        // Both start again after the next start: the blink from onServiceConnected while still
        // paused, progressRunnable from updatePlaybackUi while playing.
        if (timedBlinker != null) {
        	timedBlinker.stop();
        }
        if (currentTimeView != null) {
        	currentTimeView.setVisibility(View.VISIBLE);
        	// Removes the progress loop posted on the time view and leaves the time visible after
        	// the blink stops.
        	currentTimeView.removeCallbacks(progressRunnable);
        }
        
        // Clear UI references (don't do this in onPause because of rotation)
         
        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner and any pending spinner request.
        hideRefreshing();
        
        LifecycleHelper.onStop(this);
     }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() { 
 	   
 	   // Cancels any track info fetch, drops the service reference and releases the album art
 	   // drawables.
 	   LifecycleHelper.onDestroy(this);

 	   super.onDestroy();
         
        if (trackInfoLoadTask != null) {
        	// Cancelling stops the fetch's listener from showing a dialog on a destroyed activity.
        	trackInfoLoadTask.cancel(true);
        	trackInfoLoadTask = null;
        }
        trackInfoItem = null;
        
        this.audioService = null;
        
        if (albumArtView != null) { 
        	albumArtView.setImageDrawable(null);
        	// Clearing both the drawable and the background releases the images held by the view.
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
        } 
        
    }
           
    @Override
    public Object onRetainNonConfigurationInstance() {
 	   
 	   // Records that a configuration change is retaining state; onPause clears the flag.
 	   retainingConfig = true;
 	   
 	   return super.onRetainNonConfigurationInstance(); 
    } 
     
    /**
     * Save playlist state before UI is destroyed
     */    
    @Override
    public void onSaveInstanceState(Bundle outState) { 
         // Saves list position, track-info dialog contents and scroll, refresh flags,
         // expandability and status text; onCreate reads them back.
         super.onSaveInstanceState(outState);          

         // Stored both in the field and in the bundle; onResume applies the field if the activity
         // survives, while onRestoreInstanceState reloads it from the bundle after recreation.
         savedListState = getListView().onSaveInstanceState();
         outState.putParcelable("listState", savedListState);
         
         if (trackInfoItem != null) {
        	 outState.putParcelable("GettingTrackInfo",
            		                 trackInfoItem);    		
         }
    	    
         outState.putBoolean("ShowingTrackInfo", 
    	                         showingTrackInfo);
         // The scroll offset is written only while the info dialog is showing; otherwise the key
         // is absent and onCreate restores 0.
         if (showingTrackInfo) {
        	 if (trackInfoView != null) {
        		 
        		 View scrollView = 
        				 trackInfoView.findViewById(R.id.scrollview);
        
        		 if (scrollView != null) {
        			 trackInfoScrollY = scrollView.getScrollY();
        			 outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		 }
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
         
         // A null status is saved as null, and onCreate then skips setTrackTitle.
         outState.putString("StatusText",
        		              statusText);    
    } 
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// Picked up again in onResume.
    	savedListState = savedInstanceState.getParcelable("listState");
    }
 	 
 	/**
 	 * Starts a fresh expansion. An empty playlist with the folder and modes is handed to the
 	 * manager, which fills it from the four resource arrays and saves it afterwards. The reply
 	 * arrives as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING.
 	 */
 	private void expandPlaylist() {
 		
 		Intent syncIntent = new Intent(
 				"com.selrinex.Radio97437.PlaylistManager.action.EXPAND", 
        		null, 
        		getApplicationContext(), 
        		Radio97437_PlaylistManager.class);
 		
 		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97437/radio_playlist_464585_378700_97437")
				.setLoadMode(LoadMode.AUTOMATIC)
		        .setShuffleMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)                		 
				.setOwner(getClass().getName())
				.build();
 		
 		// If the builder gives no playlist, a toast appears and setupList runs with the current
 		// field.
 		if (playlist == null) {
 			Toast.makeText(Radio97437.this, 
    	 		   R.string.unable_to_expand_playlist, 
    	 		   Toast.LENGTH_LONG).show();
 			
 			Radio97437.this.setupList(getListView());  
 		} else {
 			Radio97437_PlaylistManager.setLoadedPlaylist(playlist);
 			
 			syncIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 
 					                     R.array.Radio97437_track_files);
 			syncIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 
 		             			         R.array.Radio97437_track_titles);
 			syncIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
 	         		R.array.Radio97437_track_descriptions);
 			syncIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
 		         		        R.array.Radio97437_track_types);
 			syncIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
 			syncIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
 			startService(syncIntent);
 			
 			// The spinner runs until the expanded or error broadcast calls hideRefreshing.
 			showRefreshing();
 		} 
 	}
 	
 	
 	/**
 	 * Asks the manager for the stored playlist no older than maxAgeMillis. The reply is
 	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from resources
 	 * instead.
 	 */
 	private void loadPlaylist(long maxAgeMillis) { 		 		
 		
 		Intent syncIntent = new Intent(
 				"com.selrinex.Radio97437.PlaylistManager.action.LOAD", 
        		null, 
        		this, 
        		Radio97437_PlaylistManager.class);

 		syncIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
 		syncIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);		 			
 		startService(syncIntent);
 		
 	}
 	
 	
 	/**
 	 * Hands the current playlist to the manager's static slot before starting the service, so the
 	 * save writes this instance.
 	 */
 	private void savePlaylist() {
 		
 		Intent syncIntent = new Intent(
 				"com.selrinex.Radio97437.PlaylistManager.action.SAVE", 
 				null, 
 				this, 
 				Radio97437_PlaylistManager.class);
 		
 		syncIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
 		Radio97437_PlaylistManager.setLoadedPlaylist(playlist);
 		startService(syncIntent);
 	}
 	
 	
 	/** Hands the given playlist to the audio service, keeping the service's current track */
 	private void syncServicePlaylist(Playlist target) {
 		// With no bound service or a null target nothing happens. When the service has no playlist
 		// yet, the target is handed over unchanged.
 		if (audioService != null && target != null) {
 			Playlist audioPlaylist = audioService.getPlaylist();
 			if (audioPlaylist != null) {
 				// Playlist.resetSeed is called before the service's playlist is compared with the
 				// activity's.
 				Playlist.resetSeed();
 				
 				// Both callers pass the playlist field itself, so this compares the service's
 				// playlist with the target.
 				if (!audioPlaylist.isEqualTo(playlist)) {
 					// A service busy with a different playlist is left alone; the target is not
 					// handed over.
 					if (!audioPlaylist.isSamePlaylist(target)) {
 						return;
 					}
 					
 					// Recovers the service's track in the target. If the service playlist's own
 					// index is -1 or no longer matches the service's current item, the item is
 					// searched in the target, first by identity and then by URI. Worked case: a
 					// current item found at position 4 sets the target's index to 4.
 					int audioTrackIndex = audioPlaylist.getCurrentIndex();
 					
 					if (audioTrackIndex == -1 || 
 						!AudioItem.areSame(audioPlaylist.getItem(audioTrackIndex), audioService.getCurrentItem())) {
 						
 						AudioItem audioItem = audioService.getCurrentItem(); 
 						if (audioItem != null) {
 							audioTrackIndex = target.indexOf(audioItem);
 							if (audioTrackIndex == -1) {
 								audioTrackIndex = target.indexOfUri(audioItem.getUri());
 							}
 						} else {  
 							audioTrackIndex = -1;
 						}
 					}
 					
 					// An index that couldn't be found (-1) leaves the target's current index
 					// unchanged.
 					if (target.isValidIndex(audioTrackIndex)) {
 						target.setCurrentIndex(audioTrackIndex);
 					}
 				}
 				
 				// Copies the service's playback state so rows draw the right status.
 				target.setPlaybackState(audioService.getState());
 			}
 			
 			// Ensure service has the loaded playlist
 			audioService.setPlaylist(target);
 			audioService.syncPlaylist();
 		}
 	}
 
 	
 	/**
 	 * Attaches the playlist to the list, restores the saved scroll position and handles the
 	 * first-launch auto-start.
 	 */
 	private void setupList(ListView lv) {
 		
 		if (lv != null) {
 			// The first call creates the adapter; later calls only swap its playlist, so the list
 			// view keeps its adapter.
 			if (getListAdapter() == null) {
 				
 				setListAdapter(new PlaylistAdapter(Radio97437.this, 
 						                            this.playlist, 
 						                            R.layout.audio_list_row_radio97437));
 			} else {
 				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
 				if (adapter != null) {
 					adapter.setPlaylist(this.playlist);
 				}
 		   }
 		   
 		   // Reads the row and offset written by savePlaybackState. Both default to 0, which puts
 		   // the first row at the top.
 		   SharedPreferences settings = Radio97437.this.getPreferences(Context.MODE_PRIVATE);
 		   if (settings != null) {
 			   int listIndex = settings.getInt("listIndex", 0);
 			   int listTop = settings.getInt("listTop", 0); 			   			   
 			   Radio97437.this.getListView().setSelectionFromTop(listIndex, listTop);
 		   }
 		   
 		   // Track 0 starts automatically only on a fresh launch, and only when the service is
 		   // stopped or is paused on some other playlist. The flag is cleared only once both the
 		   // playlist and the service exist; otherwise onServiceConnected handles the start.
 		   if (firstLaunch) {
 				// The flag is kept when either the playlist or the service is missing, so
 				// onServiceConnected can do the start later.
 				if (playlist != null && audioService != null) {
 					boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
 					
 					if (audioService.isStopped() || 
 						(audioService.isPaused() && !playlistWasPlaying)) {
 						
 						playTrack(0);
 					}
 					
 					firstLaunch = false;
 				}
 			}
 		} 
 	}
 	
 	/**
 	 * Makes index current, hands this playlist to the service, and sends an explicit play intent
 	 * for that index.
 	 */
 	private void playTrack(int index) {	 		 		
 		
 		if (playlist != null) {
 			playlist.setCurrentIndex(index);
 		}
 		
 		// The item is fetched through the list adapter, so the adapter has to be set up before
 		// this is called.
 		AudioItem item = (AudioItem) getListAdapter().getItem(index); 
 		if (item != null && audioService != null) {
 			audioService.setPlaylist(playlist);
 			audioService.syncPlaylist();
 			// Auto-play is off, so playback comes only from the play intent below, with its
 			// TRACK_INDEX.
 			audioService.setAutoPlay(false);
 			
 			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass()); 
 			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);
 			startService(intent); 
 			
 			// Nulling the title view makes updatePlaybackUi look the view up and set the new
 			// track's title.
 			trackTitleView = null;
 			
 			if (!audioBound) {
    			bindPending = true;
    			// When not bound yet, the same play intent is used for binding; the connection
    			// callback then refreshes the UI.
    			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
 			} else { 
 				updatePlaybackUi();
 			}

 		}
 	}
  	
  	 
 	// React to user's choice of a track
 	@Override
 	protected void onListItemClick(ListView l, View v, int position, long id) {
 		// Negative playlist indexes are skipped; the click is still passed to super.
 		if (listOffset + position >= 0) {
 			playTrack(listOffset + position);
 		}
 		
 		super.onListItemClick(l, v, position, id);
 		
 		return;
 	}
 	
 	/**
 	 * Applies the repeat mode to the service and the playlist, then stores it as REPEAT_MODE for
 	 * getRepeatMode. commit writes synchronously. A toast appears only for a non-empty message;
 	 * menu choices pass null.
 	 */
 	private void setRepeatMode(RepeatMode newMode, String statusMessage) {
 		
 		if (audioService != null) {
 			audioService.setRepeatMode(newMode);
 		}
 		
 		if (playlist != null) {
 			playlist.setRepeatMode(newMode);
 		}
 		
 		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
 		if (settings != null) {
 			SharedPreferences.Editor editor = settings.edit();
 			if (editor != null) {
 				editor.putString("REPEAT_MODE", newMode.name());
 				editor.commit();
 			}
 		}
 		
 		if (statusMessage != null && statusMessage.length() > 0) {  					
 			showToast(statusMessage);	
 		}
 	}
 	
 	
 	/**
 	 * Sets shuffle on both the activity's playlist and the service's playlist, which may be a
 	 * separate object, then stores it as PLAYLIST_MODE.
 	 */
 	private void setShuffleMode(ShuffleMode newMode, String statusMessage) {
 		if (playlist != null) {
 			playlist.setShuffleMode(newMode);
 		}
 		
 		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
 		if (audioPlaylist != null) { 			
 			audioPlaylist.setShuffleMode(newMode);
 		}
 		
 		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
 		if (settings != null) {
 			SharedPreferences.Editor editor = settings.edit();
 			if (editor != null) {
 				editor.putString("PLAYLIST_MODE", newMode.name());
 				editor.commit();
 			}
 		}
 		
 		if (statusMessage != null && statusMessage.length() > 0) {  					
 			showToast(statusMessage);	
 		}
 	}
 	
 	
 	// Default to SEQUENTIAL mode
 	private ShuffleMode getPlaylistMode() {
 		// A stored mode name wins. Otherwise the mode comes from the playlist, then from the
 		// service, and SEQUENTIAL only when neither exists. valueOf throws on a stored name that
 		// matches no constant.
 		ShuffleMode value = null;
 		String storedMode = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
 		if (storedMode != null) {
 			value = ShuffleMode.valueOf(storedMode);
 		}
 		if (value == null) {
 			if (playlist != null) {
 				value = playlist.getShuffleMode();
 			} else if (audioService != null) {
 				value = audioService.getShuffleMode();
 			} else {
 				value = ShuffleMode.SEQUENTIAL;
 			}
 		}

 		return value;
 	}
 	
 	// The repeat mode that setRepeatMode saved, OFF when none is.
 	private RepeatMode getRepeatMode() {
 		return RepeatMode.valueOf(getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
 	}
 	 
 	 
 	/**
 	 * Persists the list scroll position and, when there is a playlist, its player state name and
 	 * current index in the activity's own preferences.
 	 */
 	private void savePlaybackState() {
 		int listIndex = getListView().getFirstVisiblePosition();
 		View v = getListView().getChildAt(0);
 		// Worked case: if row 12 is the first visible row and is scrolled 30 px above the top,
 		// this saves listIndex 12 and listTop -30, which setupList passes to setSelectionFromTop.
 		// With no child views the offset is 0.
 		int listTop = (v == null) ? 0 : v.getTop();

 		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
 		if (settings != null) {
 			SharedPreferences.Editor editor = settings.edit();
 			if (editor != null) {							
 				editor.putInt("listIndex", listIndex);
 				editor.putInt("listTop", listTop);         
 				
 				if (playlist != null) {
 					editor.putString("playerState", playlist.getPlayerState().name());
 					editor.putInt("currentTrack", playlist.getCurrentIndex());
 				} 
 								
 				editor.commit();
 			}       
 		}       
 	}
 	
 	 
 	/**
 	 * Builds the options menu in two parts: the radio list menu with an optional share provider,
 	 * then the default menu with an optional refresh item.
 	 */
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {  
 		MenuInflater mi = getSupportMenuInflater();

 		mi.inflate(R.menu.radio_list_options_menu, menu);
 			
 		if (shareMenuEnabled) {
 			MenuItem item = menu.findItem(R.id.share);
 			if (item != null) {
 				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
 				if (shareActionProvider != null) {
 					// The share provider keeps its own history file and is given a snapshot of the
 					// current share text.
 					shareActionProvider.setShareHistoryFileName("share_history.xml");
 					shareActionProvider.setShareIntent(buildShareIntent());												
 				}
 			}
 		} else {
 			menu.removeItem(R.id.share);
 		}
 			
 		mi.inflate(R.menu.default_options_menu, menu);
 			
 		// Keeps the refresh item only when refreshing is possible. A spinner requested before the
 		// menu existed is started now.
 		if (needRefreshAction) {
 			refreshMenuItem = menu.findItem(R.id.refresh);
 				
 			if (startProgressWhenReady) {
 				showRefreshing();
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
 		boolean result = false;
 		
 		switch (item.getItemId()) {
 			// Stop goes to the service as an intent, and only when it is bound.
 			case R.id.stop:
 				if (audioService != null) {
 					startService(new Intent(audioService.getStopAction(),
 							null, 
 							this,
 							audioService.getClass()));
 				}
 				
 				result = true;
 				break;
 			
 			case R.id.refresh:
 				// Saves the scroll position first, so the rebuilt list can return to it after
 				// expansion.
 				savePlaybackState();
 					
 				expandPlaylist();
 				
 				result = true;
 				break; 
        		
 			case R.id.share:				
 				final Intent intent = buildShareIntent(); 	
 				startActivity(intent);
 				
 				result = true;
 				break;
 				
             // The shuffle cases leave result false, so the item is also offered to
             // ThemeHelper.handleOptionsItem and super.
             case R.id.shuffle_mode_on:
            	 setShuffleMode(ShuffleMode.SHUFFLE, 
            			        null);
	    		 break;
            	 
             case R.id.shuffle_mode_off:
	    		 setShuffleMode(ShuffleMode.SEQUENTIAL, 
	    				        null);
                break;
 
			// Repeat changes are ignored, and the item is passed on, when no playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					
					result = true;
				}
				break;	
				
			// Shows the no_current_track toast and reports the item as handled.
			case R.id.goto_current_track:
				Toast.makeText(this, 
		    			R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
 		}
 		
 		if (!result) {
    		// Unhandled items go first to ThemeHelper and then to the superclass.
    		if (ThemeHelper.handleOptionsItem(this, item) ||
                super.onOptionsItemSelected(item)) {
    			result = true;
    		}
    	}
 		
 		return result;
 	} 
 	 
 	private boolean isPlayingPlaylist() {
 		// True only when this activity's playlist is the one loaded in the bound service. Most
 		// playback UI updates depend on this check.
 		return audioService != null && 
 			   playlist != null && 
 			   playlist.isSamePlaylist(audioService.getPlaylist());
 	}
 	
 	
 	 /** Populate the specified context menu with contextual options */
 	@Override
 	public void onCreateContextMenu(ContextMenu menu, View v, 
                                     ContextMenu.ContextMenuInfo menuInfo) {

 		// Builds the long-press menu for a row. Item ids carry the row position, which
 		// onContextItemSelected turns back into a playlist index by adding listOffset.
 		super.onCreateContextMenu(menu, v, menuInfo);
 		
 		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

 		int index = info.position + listOffset;
 		
 		// Rows outside the playlist get no entries at all.
 		if (playlist != null && playlist.isValidIndex(index)) {
 	 		
 			AudioItem item = playlist.getItem(index);
 		
 			if (item != null) {
 				menu.setHeaderTitle(item.getTitle());
 				
 				menu.add(GROUP_TRACK_INFO, info.position, 0, 
    					 R.string.audio_context_menu_track_info);
 			} else {
 				menu.setHeaderTitle(R.string.audio_context_menu_title);
 			}
 		
 			// The ringtone entry also needs canSetRingtone to pass.
 			if (ringtoneEnabled && canSetRingtone()) { 				
 				menu.add(GROUP_RINGTONE, info.position, 0, 
 						 R.string.audio_context_menu_ringtone);
 			}
 			
 			if (notificationEnabled) { 				
 				menu.add(GROUP_NOTIFICATION, info.position, 0, 
 						 R.string.audio_context_menu_notification_sound);
 			}
 			
 			if (alarmEnabled) { 				
 				menu.add(GROUP_ALARM, info.position, 0, 
 						 R.string.audio_context_menu_alarm_sound);
 			}
 			
 			if (shareEnabled) { 				
 				menu.add(GROUP_SHARE, info.position, 0, 
 						 R.string.audio_context_menu_share);
 			}
 		}
 	} 
 	
 	 
 	
 	/**
 	 * True when there is no TelephonyManager, or when the device reports a phone type other than
 	 * NONE.
 	 */
 	private boolean canSetRingtone() {
 		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
 		return tmgr == null || 
 			   (tmgr != null && tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
 	} 
  	
 	// Respond to the user's selection
 	@Override
 	public boolean onContextItemSelected(android.view.MenuItem item) { 
 		boolean result = false;
 		
 		// The item id is the row position set in onCreateContextMenu; -1 goes straight to super.
 		int index = item.getItemId();
 		if (index != -1) {
   		 	index += listOffset;
   		 
   		 	int itemType = item.getGroupId();
   		 	switch (itemType) {
	 			// Each sound case reports the item as handled even when its feature flag is off.
	 			case GROUP_RINGTONE:
	 				if (ringtoneEnabled) {	 						
	 					setAsSound(index, RINGTONE_TYPE_RINGTONE); 				
	 				}
		 			
	 				result = true;
	 				break;
   		 	
	 			case GROUP_NOTIFICATION:
	 				if (notificationEnabled) {	 						
	 					setAsSound(index, RINGTONE_TYPE_NOTIFICATION); 				
	 				}
		 			
	 				result = true;
	 				break;
   		 	
	 			case GROUP_ALARM:
	 				if (alarmEnabled) {	 						
	 					setAsSound(index, RINGTONE_TYPE_ALARM); 				
	 				}
		 			
	 				result = true;
	 				break;
   		 	
	 			case GROUP_SHARE:
	 				if (shareEnabled) {	 						
	      			 
	 					Intent shareIntent = null;
      			 	
	 					if (playlist != null) {
      		
	 						AudioItem selectedItem = playlist.getItem(index);
		
	 						if (selectedItem != null) {
	 							// Builds the share text for the chosen row; an empty result falls
	 							// back to naming the app.
	 							String shareText = getShareText(selectedItem);
           	 		    	 
	 							if (shareText.length() == 0) {
	 								shareText = getString(R.string.listening_to, 
	                   			   		                      ThemeHelper.getAppName(this, themeColor));
	 							}
            	 
	 							shareIntent = new Intent(Intent.ACTION_SEND);
            		
	 							if (shareIntent != null) {			 
	 								shareIntent.setType("text/plain");
	 								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	 							}	
	 						} else {
	 							Toast.makeText(Radio97437.this, 
	 									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	 						}
	 					} else {
	 						Toast.makeText(Radio97437.this, 
	 								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	 					}
				 
	 					if (shareIntent != null) {
	 						startActivity(shareIntent);
	 					}
	 				}				
	 				
	 				result = true;
	 				break;
   		 	
	 			case GROUP_TRACK_INFO:
	 				if (playlist != null) {
	 					AudioItem selectedItem = playlist.getItem(index);
		
	 					if (selectedItem != null) {
	 						selectedItem.getType().isLiveStream(); 					 
	 						// Records the item and shows the progress dialog; the actual fetch
	 						// starts in onPrepareDialog.
	 						trackInfoItem = selectedItem;
					
	 						// Get track info
	 						showDialog(DIALOG_GETTING_TRACK_INFO); 			 						
	 					}
	 				}
   		 	   
	 				result = true;
	 				break;
   		 	
	 			case GROUP_OFFLINE_PLAY:	 				
	 				if (playlist != null) {
	 					AudioItem cacheItem = playlist.getItem(index);
  	        
	 					// Offline play downloads only cacheable, non-live items. It uses the bound
	 					// cache service if there is one, otherwise an intent to AudioCacheService
	 					// whose AUTOPLAY extra matches the third downloadItem argument.
	 					if (cacheItem != null && cacheItem.isCacheable()) {	        				
	 						if (!cacheItem.getType().isLiveStream()) {        				
	 							if (cacheService != null) {	 
	 								cacheService.downloadItem(
	 										cacheItem.getUri(), false, true);
	 							} else {
	 								Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
		   	        						       null, 
									               getApplicationContext(), 
									               AudioCacheService.class);
	 								downloadIntent.putExtra("com.selrinex.extra.FROM_URI",
	 										cacheItem.getUri());
	 								downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", true);
	 								startService(downloadIntent);
	 							}
        					} 
	 					}
	 				}	
	 				
	 				result = true;
	 				break;
  	 	
	 			case GROUP_OFFLINE_SAVE:	 				
	 				if (playlist != null) {
	 					// Same as offline play but with auto-play off, so the item is only saved.
	 					AudioItem cacheItem = playlist.getItem(index);
  	        
	 					if (cacheItem != null && cacheItem.isCacheable()) {	        				
	 						if (!cacheItem.getType().isLiveStream()) {        				
	 							if (cacheService != null) {	 
	 								cacheService.downloadItem(
	 										cacheItem.getUri(), false, false);
	 							} else {
	 								Intent downloadIntent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD",
		   	        						       null, 
									               getApplicationContext(), 
									               AudioCacheService.class);
	 								downloadIntent.putExtra("com.selrinex.extra.FROM_URI",
	 										cacheItem.getUri());
	 								downloadIntent.putExtra("com.selrinex.extra.AUTOPLAY", false);
	 								startService(downloadIntent);
	 							}
        					} 
	 					}
	 				}	
	 				
	 				result = true;
	 				break;
	 				
	 			case GROUP_OFFLINE_STOP:
	 				// Cancelling a download needs the bound cache service; without it the action
	 				// does nothing.
	 				if (playlist != null && cacheService != null) {
	 					AudioItem cacheItem = playlist.getItem(index);
	 					if (cacheItem != null) {
	 						cacheService.cancelDownload(cacheItem.getUri());
	 					}
	 				}
	 				
	 				result = true;
	 				break;
   		 	
	 			case GROUP_PLAY:
	 				// Play and play-now both start the row through playTrack.
	 				playTrack(index);
	 				
		 			result = true;
		 			break;
		 			
	 			case GROUP_PLAY_NOW:
	 				playTrack(index);
	 				
		 			result = true;
		 			break;
  	 
	 			case GROUP_PAUSE:
	 				// Pause and stop act only when the row is the current track of the playlist
	 				// playing in the service.
	 				if (audioService != null && playlist != null) {
	 					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	 						if (playlist.isCurrentIndex(index)) {
           		 			 
	 							audioService.syncPlaylist();
	 							audioService.setAutoPlay(false);
           		 			
	 							startService(new Intent(audioService.getPauseAction(), 
	 									null, 
	 									this, 
	 									audioService.getClass()));
	 						}				
	 					}
	 				}
   		 	
	 				result = true;
	 				break;
   		 	
	 			case GROUP_STOP:
	 				if (audioService != null && playlist != null) {
	 					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	 						if (playlist.isCurrentIndex(index)) {
           		 				
	 							audioService.syncPlaylist();
	 							audioService.setAutoPlay(false);
           		 			
	 							startService(new Intent(audioService.getStopAction(), 
	 									null, 
	 									this, 
	 									audioService.getClass()));
	 						}				
	 					}
	 				}
   		 	
	 				result = true;
	 				break;

	 			case GROUP_RESET_POSITION:
	 				if (audioService != null && playlist != null) {
	 					boolean changed = false;
	 					
	 					// When this row is the track now playing, the service resets its position.
	 					// The row's cache progress is reset to 0 whenever the cache service is
	 					// bound. The list is redrawn only when something was reset.
	 					if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
	 						playlist.isCurrentIndex(index)) {
           		 		
	 						audioService.syncPlaylist();
	 						audioService.setAutoPlay(false);
           		 			
	 						audioService.resetPosition();
	 							
	 						if (cacheService != null) {	 
	 							cacheService.setBytes(
	 									playlist.getUri(index), 0);
	 						} 
	 							
	 						changed = true;
	 					} else if (cacheService != null) {
	 						cacheService.setBytes(
	 								playlist.getUri(index), 0);
	 						
	 						changed = true;
	 					}
	 					
	 					if (changed) {
	 						// Refresh indicators
	 						
	 						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
	 						if (listAdapter != null) {
	 							listAdapter.notifyDataSetChanged();
	 						}
	 					}		
	 				}
   		 	
	 				result = true;
	 				break;
   		 	
	 			case GROUP_OFFLINE_DELETE:
	 				// Deletes the row's cached file through the bound service, or through a DELETE
	 				// intent when unbound.
	 				if (playlist != null) {
	 					AudioItem cacheItem = playlist.getItem(index);
	 					if (cacheItem != null) {
	 						if (cacheService != null) {
	 							cacheService.deleteItem(cacheItem.getUri());
	 						} else {
	 							Intent deleteIntent = new Intent("com.selrinex.AudioCache.action.DELETE",
	 	        						       null, 
							               getApplicationContext(), 
							               AudioCacheService.class);
	 							deleteIntent.putExtra("com.selrinex.extra.FROM_URI",
	 									cacheItem.getUri());
	 							startService(deleteIntent);
	 						}
	 					}
	 				}
   		 		
	 				result = true;
	 				break;
	 				
	 			default:
	 				// Unknown groups are handled by the superclass.
	 				return super.onContextItemSelected(item);
			}
 		} else {
   		 	result = super.onContextItemSelected(item);
   		}
 		
 		return result;
 	}
    
    
 	/**
 	 * Creates the about dialog, the track info dialog around a freshly inflated view, and the
 	 * indeterminate progress dialog shown while info loads.
 	 */
 	@Override
 	protected Dialog onCreateDialog(int id) {
 		 
 		Dialog dialog = null; 
 		
 		switch (id) {				
 			case DIALOG_ABOUT:
 				dialog = DialogFactory.create(this);
        		break;
        		 
        	case DIALOG_SHOW_TRACK_INFO: 
        			
        		// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
        		// its scroll position.
        		trackInfoView = 
							LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					
        		AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView) 	
							.setPositiveButton(android.R.string.ok, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Closing the dialog either way clears
											// showingTrackInfo, so it isn't restored after
											// rotation.
											showingTrackInfo = false;
										}
									})
							.setOnCancelListener(
		    				new DialogInterface.OnCancelListener() {			    			 
			     						@Override
			     						public void onCancel(DialogInterface dialog) {
			     							showingTrackInfo = false;
			     						}
		     					}); 
        		
        		dialog = builder.create();
        		
        		break; 
  	
        	case DIALOG_GETTING_TRACK_INFO:
        		// Cancelling the progress dialog stops the fetch and removes the dialog, so the
        		// next showDialog creates it again and onPrepareDialog starts a new fetch.
        		ProgressDialog busyDialog = new ProgressDialog(this);
        		dialog = busyDialog;
        			
        		busyDialog.setMessage(getString(R.string.getting_track_info));
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(
                			new DialogInterface.OnCancelListener() {
                         		
                				@Override
                         		public void onCancel(DialogInterface dialog) {
                         				
                         			if (trackInfoLoadTask != null) {
                         				trackInfoLoadTask.cancel(true);
                         				
                         				trackInfoLoadTask = null;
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
 	protected void onPrepareDialog(int id, Dialog dialog) { 		

 		super.onPrepareDialog(id, dialog); 		
 		
 		// Fills the info dialog from the trackInfo fields, or for the progress dialog, starts the
 		// background fetch for trackInfoItem.
 		if (id == DIALOG_SHOW_TRACK_INFO) {
 			
 			// The info views are filled only while showingTrackInfo is true; otherwise they keep
 			// earlier content.
 			if (showingTrackInfo) { 
 				if (trackInfoView != null) { 		   					
 					TextView titleView = (TextView) trackInfoView
 							.findViewById(R.id.title_text);
   					
 					if (titleView != null) {
 					   // A missing or empty title becomes track_has_no_title.
 					   if (trackInfoTitle != null &&
 					   	  (trackInfoTitle.length() > 0)) {
   		    	 
 						   titleView.setText(trackInfoTitle);
 					   } else {
 						   titleView.setText(getString(R.string.track_has_no_title));
 					   }
 					}
   					
 					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
 					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
 					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
 					// Each section shows its heading, divider and text only when the value is
 					// non-empty; otherwise all three are GONE. The album, year, stream-metadata
 					// and description sections repeat this pattern.
 					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
 						if (artistHeadingView != null)
 							artistHeadingView.setVisibility(View.VISIBLE);
 						if (artistLineView != null) 
 							artistLineView.setVisibility(View.VISIBLE);
 						if (artistTextView != null) {
 							artistTextView.setText(trackInfoArtist);
 							artistTextView.setVisibility(View.VISIBLE);  		    	 
 						} 						
 					} else {
 						if (artistHeadingView != null)
 							artistHeadingView.setVisibility(View.GONE);
 						if (artistLineView != null) 
 							artistLineView.setVisibility(View.GONE);
 						if (artistTextView != null) 
 							artistTextView.setVisibility(View.GONE);
 					} 						
   		    	 
 					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
 					View albumLineView = trackInfoView.findViewById(R.id.album_line);
 					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
 					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
 						if (albumHeadingView != null) 
 							albumHeadingView.setVisibility(View.VISIBLE);   		
 						if (albumLineView != null) 
 							albumLineView.setVisibility(View.VISIBLE);
 						if (albumTextView != null) {
 							albumTextView.setText(trackInfoAlbum);
 							albumTextView.setVisibility(View.VISIBLE);  		    	 
 						} 	
 					} else {
 						if (albumHeadingView != null) 
 							albumHeadingView.setVisibility(View.GONE);   		
 						if (albumLineView != null) 
 							albumLineView.setVisibility(View.GONE);
 						if (albumTextView != null) 
 							albumTextView.setVisibility(View.GONE);
 					}
 					
 					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
 					View yearLineView = trackInfoView.findViewById(R.id.year_line);
 					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
 					if (trackInfoYear != null && trackInfoYear.length() > 0) {
 						if (yearHeadingView != null) 
 							yearHeadingView.setVisibility(View.VISIBLE);   		
 						if (yearLineView != null) 
 							yearLineView.setVisibility(View.VISIBLE);
 						if (yearTextView != null) {
 							yearTextView.setText(trackInfoYear);
 							yearTextView.setVisibility(View.VISIBLE);  		    	 
 						} 	
 					} else {
 						if (yearHeadingView != null) 
 							yearHeadingView.setVisibility(View.GONE);   		
 						if (yearLineView != null) 
 							yearLineView.setVisibility(View.GONE);
 						if (yearTextView != null) 
 							yearTextView.setVisibility(View.GONE);
 					}
   		    	 
 					final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
 					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
 					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
 					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
 						if (shoutcastHeadingView != null) 
 							shoutcastHeadingView.setVisibility(View.VISIBLE);   		
 						if (shoutcastLineView != null) 
 							shoutcastLineView.setVisibility(View.VISIBLE);
 						if (shoutcastTextView != null) {
 							shoutcastTextView.setText(trackInfoShoutcast);
 							shoutcastTextView.setVisibility(View.VISIBLE);  		    	 
 						} 	
 					} else {
 						if (shoutcastHeadingView != null) 
 							shoutcastHeadingView.setVisibility(View.GONE);   		
 						if (shoutcastLineView != null) 
 							shoutcastLineView.setVisibility(View.GONE);
 						if (shoutcastTextView != null) 
 							shoutcastTextView.setVisibility(View.GONE);
 					}
   		    	 
 					final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
 					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
 					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
 					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
 						if (descriptionHeadingView != null) 
 							descriptionHeadingView.setVisibility(View.VISIBLE);   		
 						if (descriptionLineView != null) 
 							descriptionLineView.setVisibility(View.VISIBLE);
 						if (descriptionTextView != null) {
 							descriptionTextView.setText(trackInfoDescription);
 							descriptionTextView.setVisibility(View.VISIBLE);  		    	 
 						
 							// The scroll is posted because the scroll view has no laid-out content
 							// yet while the dialog is being prepared.
 							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);  		 	  				
 							if (scrollView != null) {
 								scrollView.post(new Runnable() {	  		    			
 									@Override
		  		    				public void run() {	  		    			
		  		    					scrollView.scrollTo(0, trackInfoScrollY);  	  			
		  		    				}  
 								});
 							}
 						}
 					} else {
 						if (descriptionHeadingView != null) 
 							descriptionHeadingView.setVisibility(View.GONE);   		
 						if (descriptionLineView != null) 
 							descriptionLineView.setVisibility(View.GONE);
 						if (descriptionTextView != null) 
 							descriptionTextView.setVisibility(View.GONE);
 					} 				
 				} 		   			
 			} 			
 		} else if (id == DIALOG_GETTING_TRACK_INFO) {
 			final AudioItem item = trackInfoItem;

 			if (item != null) { 
 				
 				// Load metadata in the background
 				if (item.getType().isLiveStream()) {
 					
 					// Live streams fetch stream metadata with MetadataTask; other items fetch
 					// track info below.
 					this.trackInfoItem = item;
 					
 					MetadataTask task = 
        					 new MetadataTask(new MetadataTask.MetadataListener() {
    		    		 
         		    			@Override
         		    			public void onMetadata(ShoutcastInfo metadata) {
         		    		
         		    				// The listener first closes the progress dialog and clears the
         		    				// pending item, so a rotation afterwards doesn't restart the
         		    				// fetch.
         		    				removeDialog(DIALOG_GETTING_TRACK_INFO);
         		    				
         		    				Radio97437.this.trackInfoItem = null;
         		    				
         		    				// The empty metadata object is compared by reference; either
         		    				// it or null leaves only the item title.
         		    				if (metadata != null && metadata != ShoutcastInfo.empty()) {
         		    					
         		    					String sep = System.getProperty("line.separator");  
         		    		         
         		    					if (metadata.getSongTitle().length() > 0) {
         		    		         		 // Worked case: item title "Station" and song "Song"
         		    		         		 // give "Station", a blank line, then "Song".
         		    		         		 trackInfoTitle = item.getTitle() + sep + sep + metadata.getSongTitle();
         		    					} else {
         		    						trackInfoTitle = item.getTitle();
         		    					}
         		    		         
         		    					// Builds the status as one line per value: online or
         		    					// offline depending on whether the status is non-zero,
         		    					// then current and unique listeners, peak, maximum and
         		    					// bitrate.
         		    					trackInfoShoutcast = (metadata.getStatus() != 0 ? 
	         		    		                        		  getString(R.string.metadata_status_online) : 
	         		    		                        			  getString(R.string.metadata_status_offline)) + sep +  
         		    		                                      getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + sep + 
         		    		                             	      getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + sep + 
         		    		                        			  getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + sep + 
         		    		                        			  getString(R.string.metadata_bitrate, metadata.getBitrate());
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
         		    				
         		    				trackInfoLoadTask = null;
         		    				
         		    				showDialog(Radio97437.DIALOG_SHOW_TRACK_INFO);
         		    				
         		    			} 
         		    		}); 	
					
        			// Stored so the cancel listener and onDestroy can stop it.
        			trackInfoLoadTask = task;
        			task.execute(new String[] { item.getUri() });
 				} else { 
 					 this.trackInfoItem = item;
 					 
 					 // Shared by the asset and remote paths. A null result leaves artist, album
 					 // and year empty but still shows the dialog.
 					 TrackInfoListener trackInfoListener = new TrackInfoListener() {
		    		    	
		    					@Override
		    					public void onTrackInfo(TrackInfo trackInfo) {
		    						
		    						removeDialog(Radio97437.DIALOG_GETTING_TRACK_INFO);
		    						
		    						Radio97437.this.trackInfoItem = null;
		    					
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
		    						
		    						trackInfoLoadTask = null;
		    						
		    						showDialog(Radio97437.DIALOG_SHOW_TRACK_INFO);
		    					}
		    		    	};
		    		    	
		    		// Asset items are read from the APK. The path is the playlist folder, or the
		    		// fixed default when there is no playlist, joined to the item URI with "/". An
		    		// empty folder leaves the URI as it is.
		    		if (item.isAsset()) {	    		    		
		    		    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
		    		    	
		    		    this.trackInfoLoadTask = assetInfoTask;
				    				    			    	
		    		    try {
		    		    	String assetFilePath = item.getUri();
		    		    	String assetFolder = playlist != null ? playlist.getFolder() : "Radio97437/radio_playlist_464585_378700_97437";
		    		    					    		    	
		    		    	if (assetFolder != null && !"".equals(assetFolder)) {
		    		    		assetFilePath = assetFolder + "/" + assetFilePath;
		    		    	}		    		    		    	
		    						
		    		    	// openFd throws IOException when the asset can't be opened as a file
		    		    	// descriptor; the catch then shows the dialog with only the item's own
		    		    	// fields.
		    		    	AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
		    		    		    					
		    		    	assetInfoTask.execute(new AssetFileDescriptor[] { afd });
		    		     } catch (IOException e) {
		    		    	e.printStackTrace();
		    		    			
		    		    	this.trackInfoLoadTask = null;
		    		    	this.trackInfoItem = null;
		    		    				    	  
		    		    	// Show the dialog from the main thread
		    		       	if (handler != null) {
			    		    	 handler.post(new Runnable() {
			    	    		    
			    		    		@Override
								public void run() {    		    
			    		            	
										removeDialog(Radio97437.DIALOG_GETTING_TRACK_INFO);
				    		    		
				    		    	    Radio97437.this.trackInfoItem = null;
				    		    	    Radio97437.this.trackInfoLoadTask = null;
				    		    		   		    		    		    	
				    		    	    trackInfoTitle = item.getTitle();
				    		    	    trackInfoArtist = "";
				    		    	    trackInfoAlbum = "";
				    		    	    trackInfoYear = "";
				    		    	    trackInfoShoutcast = "";
				    		    	    trackInfoDescription = item.getDescription();
		    		    				trackInfoScrollY = 0;
		    		    				showingTrackInfo = true;
				    		    	    
				    		    	    showDialog(Radio97437.DIALOG_SHOW_TRACK_INFO);
			    	    		    }
			    	    		});
		    		       	}
		    		    }  
		    		} else {
		  	    				    			
		    			// Load file info in the background
		    			RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener); 	
					
		    			// Non-asset items are fetched by URI in the background.
		    			this.trackInfoLoadTask = task;
		    			task.execute(new String[] { item.getUri() });
		    		}
 				}
 			} else {
 				// With no pending item the progress dialog is removed and a toast explains that no
 				// info could be fetched.
 				if (handler != null) {
		    		handler.post(new Runnable() {
		    			@Override
		    			public void run() {
		    		 	
		    				removeDialog(Radio97437.DIALOG_GETTING_TRACK_INFO);		    		 	
		    		 	
		    				Toast.makeText(Radio97437.this, 
		    						R.string.unable_to_get_track_info, 
		  	                           Toast.LENGTH_LONG).show();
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
 	
 	
 	/**
 	 * Asks SetRingtoneService to use a track as ringtone, notification or alarm. This needs
 	 * mounted external storage, a valid index and a non-live item, and a ringtone also needs phone
 	 * capability. Each failure shows a toast instead.
 	 */
 	private void setAsSound(int trackIndex, int soundType) {
 		boolean externalStorageAvailable = false;
 		AudioItem item = null;

 		String state = Environment.getExternalStorageState();
 		if (Environment.MEDIA_MOUNTED.equals(state)) {
 			externalStorageAvailable = true;
 		}

 		if (externalStorageAvailable) {

 			if (playlist != null) {
 				if (playlist.isValidIndex(trackIndex)) {
 					item = playlist.getItem(trackIndex);
 				}

 				if (item != null) {
 					if (item.getType().isLiveStream()) {
 						Toast.makeText(this, 
 								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), 
 								Toast.LENGTH_LONG).show();
 					} else if (!canSetRingtone() && soundType == RINGTONE_TYPE_RINGTONE) {
 						Toast.makeText(this, 
 								R.string.unable_to_set_ringtone_on_wifi, 
 								Toast.LENGTH_LONG).show();
 					} else { 
 						// The intent carries the item, the playlist folder so the service can find
 						// the file, and the sound type code.
 						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

 						ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
 						ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
 						ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", soundType);

 						startService(ringtoneIntent);
 					}
 				} else {
 					Toast.makeText(this, 
 							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
 				}
 			} else {
 				Toast.makeText(this, 
 						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 			}
 		} else {
 			Toast.makeText(this, 
 					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), 
 					Toast.LENGTH_LONG).show();
 		}
 	}
 	
 	 
 	/**
 	 * Maps the sound type code to its display name for messages; any other code throws
 	 * IllegalArgumentException.
 	 */
 	private String getRingtoneTypeName(int ringtoneType) {
 		String result = "";
 		
 		switch (ringtoneType) {
 			case RINGTONE_TYPE_RINGTONE:
 				result = getString(R.string.ringtone);
 				break;
 				
 			case RINGTONE_TYPE_NOTIFICATION:
 				result = getString(R.string.notification_sound);
 				break;
 				
 			case RINGTONE_TYPE_ALARM:
 				result = getString(R.string.alarm_sound);
 				break;
 				
 			default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
 		} 
 		
 		return result;
 	}
 	
 	 
 	/** Share the current status information with another application */
 	private Intent buildShareIntent() {
 		// With an active service, the text is "listening to" the now-playing title (unless it
 		// reads no_track), followed by the current item's shareable URI. Otherwise it uses the
 		// playlist's current item; an empty result falls back to the app name.
 		String trackText = "";
 		
 		if (audioService != null && audioService.isActive()) { 
 			String title = audioService.getNowPlayingText();
 			if (title != null && 
 				title.length() > 0 &&
 				!title.equals(getString(R.string.no_track))) {
 				trackText = getString(R.string.listening_to, title);
 			}
 			
 			AudioItem item = audioService.getCurrentItem();
 			if (item != null && item.hasShareableUri()) {
 				if (trackText.length() > 0) {
                   trackText += " ";
				}
 				trackText += item.getUri();
 			}			
 		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
 			trackText = getShareText(playlist.getCurrentItem());
 		}
 				
 		if (trackText.length() == 0) {
 			trackText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
 		}
 		
 		Intent intent = new Intent(Intent.ACTION_SEND);
 		intent.setType("text/plain");
 		intent.putExtra(Intent.EXTRA_TEXT, trackText);  			
 			 		
 		return intent;
 	} 
 		 	
 	
 	/**
 	 * Worked case: title "Song" with artist "X", year "1999" and no album gives "Song (X, 1999)".
 	 * A shareable URI is appended after a space, an untitled item uses its URI alone, and the
 	 * result is wrapped in the listening_to string.
 	 */
 	private String getShareText(AudioItem currentTrack) {
 		String trackText = "";
 		
 		if (currentTrack != null) {
 			String trackTitle = currentTrack.getTitle();

 			if (trackTitle != null && trackTitle.length() > 0) {
 				 
 				String trackAlbum = currentTrack.getAlbum();
 				String trackArtist = currentTrack.getArtist();
 				String trackYear = currentTrack.getYear();
 				
 				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
 		  		boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
 		  		boolean hasYear = trackYear != null && trackYear.length() > 0;
 		  				 		  	 
 		  		if (hasAlbum || hasArtist || hasYear) {
 		  			trackText = trackTitle + " (";
 		  			if (hasAlbum) {
 		  				trackText = trackText + trackAlbum;
 		  				
 		  				if (hasArtist) {
 		  					trackText = trackText + ", " + trackArtist;
 		  				} 
 		  				
 		  				if (hasYear) {
 	  		  			  trackText = trackText + ", " + trackYear;
 		  				}
 		  			} else if (hasArtist) {
 		  				trackText = trackText + trackArtist;
 		  						 		  					
 		  				if (hasYear) {
 		  					trackText = trackText + ", " + trackYear;
 		  				}
 		  			} else if (hasYear) {
 		  				trackText = trackText + trackYear;
 		  			} 
 		  			trackText = trackText + ")";
 		  		} else {
 		  			trackText = trackTitle;
 		  		}
 		  		
 		  		if (currentTrack.hasShareableUri()) {
 		  			if (trackText.length() > 0) {
                      trackText += " ";
					}
 		  			trackText += currentTrack.getUri();
 		  		}
 		  					 		  			 		    
 			} else { 		  			
 				String currentUri = currentTrack.getUri();     		    			 
 				if (currentUri != null && currentUri.length() > 0) {
 					trackText = currentTrack.getUri();
 				} 
 			}
 		}
 				
 		return getString(R.string.listening_to, trackText);
 	} 
 	
 	 
 	/**
 	 * Dispatches control bar taps by view id; a null view is ignored.
 	 */
 	@Override
 	public void onClick(View v) {

 		int id;

 		if (v != null) {
 			id = v.getId();
 		} else {
 			return;
 		}

 		if (id == R.id.play) {
 			if (audioService != null) {
 				// Play hands this playlist to the service and asks for its current index, or 0
 				// with no playlist. Without a bound service the tap does nothing.
 				audioService.setPlaylist(playlist);	
 				
 				audioService.syncPlaylist();
 				
 				Intent intent = new Intent(audioService.getPlayAction(), 
 									   		 null, 
 									   		 this, 
 									   		 audioService.getClass());
 				
 				intent.putExtra("com.selrinex.extra.TRACK_INDEX", 
						(playlist != null ? playlist.getCurrentIndex() : 0));
 				
 				intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
 				
 				startService(intent);
 			}
 			
 		} else if (id == R.id.pause) { 
 			
 			if (audioService != null) {  
 				startService(new Intent(audioService.getPauseAction(),
						   null, 
						   this, 
						   audioService.getClass()));
 			}
 			
 		} else if (id == R.id.stop) { 
 			
 			if (audioService != null) {
 				startService(new Intent(audioService.getStopAction(), 
 									    null, 
 									    this, 
 									    audioService.getClass()));
 			}  

 		} else if (id == R.id.prev) { 
 			
 			// Previous goes to the service when it is playing this playlist. Otherwise only the
 			// local playlist index moves back and the rows are redrawn.
 			if (isPlayingPlaylist()) {
 				startService(new Intent(audioService.getPreviousAction(), 
 									    null, 
 									    this, 
 									    audioService.getClass()));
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
 			
 			if (isPlayingPlaylist()) {
 				startService(new Intent(audioService.getNextAction(),
						   null, 
						   this, 
						   audioService.getClass()));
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
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming
			// the new state.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) { 
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, using the stored mode as the
			// starting point.
			RepeatMode repeatMode = getRepeatMode();
			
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
 		
 		return;
 	}
 	
 	 
 	
 	/**
 	 * Shows the spinner on the refresh item, or records the request for onCreateOptionsMenu when
 	 * the item doesn't exist yet.
 	 */
 	private void showRefreshing() {
 		if (refreshMenuItem != null) {
 			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
 			startProgressWhenReady = false;
 		} else startProgressWhenReady = true;
 	}
 	
 	/**
 	 * Clearing the flag also cancels any spinner request still waiting for the menu.
 	 */
 	private void hideRefreshing() {
 		if (refreshMenuItem != null) { 				
 			refreshMenuItem.setActionView(null); 				
 		}
 		
 		startProgressWhenReady = false;
 	}  
 	
 	/**
 	 * Updates title, time and buttons from the service, but only when it holds this playlist. The
 	 * title is set only when the title view reference is null, which happens after onStop or
 	 * playTrack.
 	 */
 	private void updatePlaybackUi() {
 		if (audioService != null && isPlayingPlaylist()) {
 			if (audioService.isActive()) {
 				if (trackTitleView == null) {
 					setTrackTitle(audioService.getNowPlayingText());
 				}
 				
 				int position = audioService.getPosition();
 				if (position != -1) {
 					setTimeText(TimeFormatter.format(position));
 				} else {
 					// Assume playback has not yet begun
 					setTimeText("0:00");
 				}
 				
 				// Starts the once-per-second progress loop in place of an earlier one. The loop
 				// stops itself when playback ends.
 				if (audioService.isPlaying() && currentTimeView != null) {
 					currentTimeView.removeCallbacks(progressRunnable);
 					currentTimeView.postDelayed(progressRunnable, 1000);
 				}
 				
 			} else { 
 				setTimeText("0:00"); 
 			} 			
 			
 			// The buttons follow the service's playing flag whether or not it is active.
 			updatePlayPauseButtons(audioService.isPlaying());
 		} 
 	}
 	
 	
 	/**
 	 * Shows pause only while playing this activity's playlist, and play in every other case; views
 	 * are looked up if not cached.
 	 */
 	private void updatePlayPauseButtons(boolean playing) {
 		
 		boolean hasCurrentTrack = playing && isPlayingPlaylist();
 		
 		if (playButton == null) {
    	 		playButton = (ImageButton) findViewById(R.id.play);
    	 	}
    	 	if (playButton != null) {
    	 		if (hasCurrentTrack) {
    	 			playButton.setVisibility(View.GONE);
    	 		} else { 
    	 			playButton.setVisibility(View.VISIBLE);
    	 		} 
    	 	}
    	 	
    	 	if (pauseButton == null) {
    	 		pauseButton = (ImageButton) findViewById(R.id.pause);
    	 	}
    	 	if (pauseButton != null) {
    	 		if (hasCurrentTrack) {
    	 			pauseButton.setVisibility(View.VISIBLE); 
    	 		} else {
    	 			pauseButton.setVisibility(View.GONE);
    	 		} 
    	 	}
 	}
 	
 	
 	private void stopTimeBlink() {
 		// Does nothing until the time view has been looked up. Otherwise the blink stops and the
 		// time stays visible.
 		if (timedBlinker != null && currentTimeView != null) {
 			timedBlinker.stop();
 			currentTimeView.setVisibility(View.VISIBLE);
 		}
 	}
 	
 	private void startTimeBlink() {
 		// The blink keeps running until stopTimeBlink or onStop.
 		if (timedBlinker != null) {
 			timedBlinker.start();
 		}
 	}
 	
 	private void resetProgress() {
 		// The seek bar is looked up again because onStop clears it.
 		if (seekBar == null) {
 			seekBar = (SeekBar) findViewById(R.id.seekbar);
 		}
 		
 		if (seekBar != null) {
 			seekBar.setProgress(0);
 		}
 		
 		setTimeText("0:00");
 	}
 	 
 	
 	private void showToast(String text) {
 		// Empty or null text shows nothing; otherwise the shared toast's text is replaced and
 		// shown.
 		if (text != null && (text.length() > 0)) {
 			if (statusToast == null) {
 				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
 			}
 		
 			if (statusToast != null) {
 				statusToast.setText(text);				
 				statusToast.show();
 			}
 		}
 	} 
 	
 	private void setTimeText(String text) {
 		// The time view is looked up only once, then cached for later calls.
 		if (currentTimeView == null) {
 			currentTimeView = (TextView) findViewById(R.id.time_current);
 		}
 		
 		if (currentTimeView != null) {
 			currentTimeView.setText(text);
 		}
 	}
 	
 	private void setTrackTitle(String text) {
 		// statusText is updated even when the title view can't be found, so the saved state still
 		// holds the latest status.
 		statusText = text;
 		
 		if (trackTitleView == null) {
 			trackTitleView = (TextView) findViewById(R.id.track_title);
 		}
 		
 		if (trackTitleView != null) {
 			trackTitleView.setText(text);	
 		}
 	}
 	 
}
