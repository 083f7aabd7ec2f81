/*
 * Shows a list of radio tracks with play, pause and stop controls, and keeps that view in step
 * with a bound AudioService and AudioCacheService. The playlist comes either straight from
 * resource arrays or, when it is expandable, from Radio94845_PlaylistManager, which is asked by
 * intent to load or expand it and answers with broadcasts. PlaylistManagerReceiver turns those
 * broadcasts into a new playlist field, a list refresh and a hand-over to the audio service.
 * AudioServiceReceiver, progressUpdater and the blinker update the seek bar, time text, title and
 * play/pause buttons, but only while the service plays this activity's playlist. onStart binds the
 * service and registers receivers, and onStop undoes both and saves the playlist, while
 * onSaveInstanceState and onCreate carry scroll, track-info and refresh-indicator state across
 * recreation.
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

public class Radio94845 extends SherlockListActivity implements View.OnClickListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Radio94845 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling in this activity
		}
	};

	/**
	 * Handles player broadcasts from AudioService. Every action is ignored while isPlaylistActive
	 * is false, so a service playing another playlist never changes this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (false == isPlaylistActive()) {
				return;
			}
			
			if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
				
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the state extra is
				// missing.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						{
							// seekBar is nulled in onStop, so it is looked up again here before
							// use.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							
							if (seekBar != null) {							
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							
							// Stopping the blinker can leave the time text in its hidden phase, so
							// it is forced VISIBLE; the Playing and Preparing cases do the same.
							if (timeView != null && blinker != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							
							// The title is blanked unless it already shows the no_track string, so
							// a stop clears a track title but keeps the no-track message.
							if (statusText != null && false == statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
		
					case Playing:
						{
							// updateNowPlaying rereads the position and reposts progressUpdater,
							// which then advances the time once a second while playing.
							updateNowPlaying();	
							updatePlayPauseButtons(true);
							
							if (timeView != null && blinker != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
		
					case Paused:
						{			
							updatePlayPauseButtons(false);
							// While paused the blinker flashes the time text. The Stopped, Playing
							// and Preparing cases stop it again.
							if (blinker != null) {
								blinker.start();
							}
						}
						break;
		
					case Preparing:
						{
							if (audioService != null) {
								// At preparation the title is taken from the service's now-playing
								// text, and position and time restart at zero.
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							
							if (timeView != null && blinker != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Radio94845.this.setTimeText("0:00");
						}
						break;

					default:
						break;
				}
				
				// Whichever case ran, every state change ends with the list rows being redrawn
				// from the adapter.
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text is updated even when the layout has no seek bar. A missing
				// position extra reads as 0.
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int actualPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(actualPosition);
					Radio94845.this.setTimeText(TimeFormatter.format(actualPosition));
				}
				else {
					int actualPosition = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
					Radio94845.this.setTimeText(TimeFormatter.format(actualPosition));
				}
			}
			else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A null or empty text becomes the no_track string. A non-empty text is turned
				// into an empty title when the service is stopped and the current title is not
				// no_track. For example, with the service stopped, title "Song A" and new text
				// "Song B", the title ends up empty.
				String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {					
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && false == statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				Radio94845.this.setTrackTitle(text);
			}
			else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.selrinex.broadcast.ERROR".equals(action)) {
				// An error without a message leaves the title unchanged.
				final String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio94845.this.setTrackTitle(errorMessage);
				}
			}
		}
	};

	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			
			if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};


	/**
	 * Reacts to Radio94845_PlaylistManager broadcasts. A loaded or expanded playlist replaces the
	 * playlist field, NOT_LOADED starts an expansion, and an expansion error only hides the
	 * refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only sync the service if it has no playlist or a similar one
				boolean syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// syncPlayer was computed above against the playlist about to be replaced. A
				// service that followed the old list is therefore moved onto the new one. Repeat
				// comes from the saved preference on load.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// getShuffleMode falls back to the playlist field's mode, which at this point is
				// still the old playlist, when no preference is stored.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands the playlist over through a static getter. A null result
				// leaves the current playlist and the list untouched.
				Playlist loadedPlaylist = Radio94845_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					// syncPlaylist gives the new playlist to the service when the service has none
					// or holds the same playlist, carrying over the service's current index and
					// playback state.
					syncPlaylist(Radio94845.this, playlist);
					
					refreshList(getListView());
					// After a load the playlist is written back through the manager. The EXPANDED
					// branch skips this because expandPlaylist already asks for a save after
					// expanding.
					savePlaylist();
					
					if (true == syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					// The now-playing controls and the paused-state blinker are restored for the
					// newly assigned playlist object.
					updateNowPlaying();
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {				
				// Load new playlist and activate the refresh indicator in the action bar
				expandPlaylist();
			}
			else if ("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only sync the service if it has no playlist or a similar one
				boolean syncPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// These are the same steps as PLAYLIST_LOADED, without the save and without the
				// now-playing refresh.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Radio94845_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					syncPlaylist(Radio94845.this, playlist);
					
					refreshList(getListView());
					
					if (true == syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				// This runs even when no playlist came back, so the refresh indicator is turned
				// off whenever an expansion reports back.
				hideRefreshProgress();
			}
			else if ("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.selrinex.Radio94845.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name goes through PlaylistStatus.valueOf. Only ERROR_EXPANDING has an
				// effect: it turns off the refresh indicator that expandPlaylist showed.
				final String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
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
	};

	
	/**
	 * Background pass that reconciles the cache service's per-item state with the playlist and the
	 * player. owner must be set before execute, because every field access goes through it. The
	 * loop checks isCancelled before each item, so the cancel(true) in onStop ends it between
	 * items. The result is true when at least one item was changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Radio94845 owner;
		
		@Override
		protected final Boolean doInBackground(Object... params) {			
			int numUpdated = 0;
			
			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				
				if (owner.audioService != null) {				
					// syncPlayer is true when the service plays this playlist. Only then is the
					// service's current item fetched, and only that item's state is taken from the
					// player below.
					boolean syncPlayer = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem syncItem = syncPlayer ? owner.audioService.getCurrentItem() : AudioItem.empty();
							
					final int count = owner.playlist.size();
					for (int i = 0; i < count && false == isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						final String itemUri = item.getUri();
						final boolean isSyncItem = item.isSameAs(syncItem);
						boolean itemWasUpdated = false;
	
						// Mark as not cached unless auto-delete is on and the cached file still exists
						if (owner.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = owner.cacheService.getItem(itemUri);
							// A complete item keeps its saved flag only when autoDelete is on and
							// its file exists. For example, autoDelete on with the file gone, or
							// autoDelete off in any case, clears the flag and counts the item as
							// updated.
							if (cacheItem.isComplete() && !(autoDelete && owner.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(owner.cacheService.getFilePath(itemUri)).exists())) {
								owner.cacheService.setSaved(itemUri, false);								
								itemWasUpdated = true;
							}
	
							CacheItem.CacheState cacheState = cacheItem.getState();						
							// Queued items start downloading only when auto-download is on. Live
							// streams and non-cacheable items stay queued.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// Start download of queued items
								if (item.isCacheable() && !item.getType().isLiveStream()) {
									owner.cacheService.downloadItem(item.getUri(), false, false);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// Change playing or streaming items to stopped state
								if (false == syncPlayer || false == isSyncItem) {
									owner.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
									itemWasUpdated = true;
								}
							}
						}
						
						// The current item's state is then forced from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. A stopped player leaves the
						// state as set above.
						if (syncPlayer && isSyncItem) {
							boolean isPlayerPlaying = owner.audioService.isPlaying();
							if (isPlayerPlaying) {
								// Force sync with audio player
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
									itemWasUpdated = true;								
								}
								else {
									owner.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
									itemWasUpdated = true;								
								}
							}
							else if (owner.audioService.isPaused()) {
								// Force sync with audio player
								owner.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
								itemWasUpdated = true;																	
							}
						}
						
						if (itemWasUpdated) {
							++numUpdated;
						}
					}
				}
				else {
					// With no audio service bound, only the saved-flag check runs and player
					// states are left alone.
					final int count = owner.playlist.size();
					for (int i = 0; i < count && false == isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String itemUri = item.getUri();

						// Mark as not cached unless auto-delete is on and the cached file still exists
						if (owner.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = owner.cacheService.getItem(itemUri);
							if (cacheItem.isComplete() &&
								!(autoDelete && owner.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(owner.cacheService.getFilePath(itemUri)).exists())) {
								owner.cacheService.setSaved(itemUri, false);								
								++numUpdated;
							}
						}
					}
				}
			}
			
			// For example, three items whose saved flag was cleared give numUpdated 3 and a true
			// result.
			return new Boolean(numUpdated != 0);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows are redrawn only when the pass changed something and the task was not
			// cancelled.
			if (false == isCancelled() && result) {
				BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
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
	 * Holds -1 until onCreate resolves it through ThemeHelper. After that it is passed to the
	 * theme and action bar helpers and to getAppName.
	 */
	int themeId = -1;
	
	private static boolean sActive = true;
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	
	// Audio service
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested marks a bind already sent, so
	 * onStart does not bind twice while a connection is pending. onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Audio cache service
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private CacheLoadTask cacheSession;
	private boolean cacheBound;

	// Track info
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of the track-info dialog's scroll view. It is saved in onSaveInstanceState,
	 * reapplied when the dialog is prepared, and reset to 0 for each newly fetched track.
	 */
	int scrollY;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is saved across recreation and cleared when a
	 * result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;

	// Toast notification
	private Toast toast = null;

	// Service broadcast receiver
	private AudioServiceReceiver audioReceiver;

	// Playlist
	private boolean initialLoad;
	/**
	 * The playlist shown in the list. After onServiceConnected adopts a matching service playlist,
	 * it is the same object the service holds.
	 */
	private Playlist playlist;
	/**
	 * Added to list row positions to turn them into playlist indexes, for both clicks and context
	 * menus.
	 */
	private int listOffset;
	
	/**
	 * These flags decide which context-menu entries are offered. onContextItemSelected checks the
	 * same flag again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean playlistExpandable;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView imageView;
	
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView timeView;
	private boolean blinkVisible = false;
	private TextView titleView;
	
	/**
	 * Managed dialog ids for showDialog. Id 0 builds the DialogFactory dialog instead.
	 */
	private static final int TRACKINFO_DIALOG = 2;
	private static final int GET_TRACKINFO_DIALOG = 3;

	/**
	 * Toggles the time text between visible and invisible on each tick. For example, starting with
	 * blinkVisible false, the first tick hides the text and the second shows it. Every caller that
	 * stops the blinker sets the text VISIBLE again, because it may stop in the hidden phase.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView == null) {
				return;
			}
			
			if (blinkVisible) {
				timeView.setVisibility(View.VISIBLE);
			}
			else {
				timeView.setVisibility(View.INVISIBLE);
			}
			
			blinkVisible = !blinkVisible ? true : false;
		}
	});

	/**
	 * Created while the activity is constructed, so runnables posted to it from onPrepareDialog
	 * run on that same thread after the current call returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Reads the service position, shows it on the seek bar and time text, and reposts itself after
	 * 1000 ms while the service is playing, so it stops on its own once playback ends. A position
	 * of -1 shows 0:00. It posts through the seek bar when there is one and through the time view
	 * otherwise, which is why onStop removes callbacks from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int actualPosition = audioService.getPosition();
					if (actualPosition != -1) {
						seekBar.setProgress(actualPosition);
						setTimeText(TimeFormatter.format(actualPosition));
					}
					else {
						seekBar.setProgress(actualPosition);
						setTimeText("0:00");					
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int actualPosition = audioService.getPosition();
					if (actualPosition != -1) {
						setTimeText(TimeFormatter.format(actualPosition));
					}
					else {
						setTimeText("0:00");					
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * then shows the indicator. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state held from onSaveInstanceState or onRestoreInstanceState until onResume
	 * applies it once.
	 */
	private Parcelable listState;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;


	/**
	 * Rotation of the default display, read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
		
	/**
	 * Gives syncPlaylist to the audio service, first carrying over the service's current track and
	 * playback state when the service already holds a playlist. If the service's playlist differs
	 * from the activity's and is not the same playlist as syncPlaylist, the method returns without
	 * touching the service. When the service has no playlist, syncPlaylist is handed over
	 * unchanged.
	 */
	private static void syncPlaylist(Radio94845 activity, Playlist syncPlaylist) {
		if (activity.audioService == null || syncPlaylist == null) {
			return;
		}
		
		Playlist audioServicePlaylist = activity.audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.resetSeed();
			if (false == audioServicePlaylist.isEqualTo(activity.playlist)) {		
				if (false == audioServicePlaylist.isSamePlaylist(syncPlaylist)) {
					return;
				}
				
				boolean foundCurrentTrack = false;
				
				// The first choice is the service playlist's own current index, kept only if its
				// item matches the item the service reports as current. For example, index 4
				// holding the service's current item gives 4.
				int currentAudioServiceTrack = audioServicePlaylist.getCurrentIndex();
				if (currentAudioServiceTrack != -1) {
					AudioItem audioServiceTrack = audioServicePlaylist.getItem(currentAudioServiceTrack);
					AudioItem serviceTrack = activity.audioService.getCurrentItem();
		
					if (AudioItem.areSame(audioServiceTrack, serviceTrack)) {
						foundCurrentTrack = true;
					}
				}
				
				// Otherwise the service's current item is looked up in syncPlaylist, first by item
				// and then by URI. An item found at 7 gives 7; an item found nowhere gives -1.
				if (false == foundCurrentTrack) {
					AudioItem item = activity.audioService.getCurrentItem();
					if (item != null) {
						int trackIndex = syncPlaylist.indexOf(item);
						if (trackIndex == -1) {
							trackIndex = syncPlaylist.indexOfUri(item.getUri());
						}
						currentAudioServiceTrack = trackIndex;
					}
					else {
						currentAudioServiceTrack = -1;
					}
				}
				
				// An index outside syncPlaylist, -1 included, leaves its current index as it was.
				if (syncPlaylist.isValidIndex(currentAudioServiceTrack)) {
					syncPlaylist.setCurrentIndex(currentAudioServiceTrack);
				}
			}
			
			syncPlaylist.setPlaybackState(activity.audioService.getState());
		}
	
		activity.audioService.setPlaylist(syncPlaylist);
		activity.audioService.syncPlaylist();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);		
		
		// The controls layout is inflated into the stub, and a failed inflate hides the stub.
		// setInflatedId(View.NO_ID) keeps the inflated root's own id.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView)view.findViewById(R.id.track_title);
				if (titleView != null) {
					// A colour the parser rejects leaves the layout's own text colour.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		// The buttons are looked up once and cached. updatePlayPauseButtons reuses the same
		// fields.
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
			int backgroundResId = themeResolver.resolve(this, "list");
			ThemeHelper.setupActionBar(actionBar, false, backgroundResId);
	
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
				
		boolean startTrackInfoTask = false;
		// Restores what onSaveInstanceState wrote. A saved pending item means a track-info fetch
		// was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startTrackInfoTask = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTrackTitle also puts the restored text on the title view.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// initialLoad is true only on a fresh start. refreshList or onServiceConnected, whichever
		// sees the bound service first, may then start track 0 and clear the flag.
		initialLoad = savedInstanceState == null;
		if (!Radio94845_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, expandability is checked again, overriding any value
			// restored from the bundle.
			playlistExpandable = Playlist.isExpandable(this,
											 R.array.Radio94845_track_types,
			          					     R.array.Radio94845_track_files);
			if (playlistExpandable) {
				// Start the get loaded playlist task and tell it if needs refresh or not
				
				needRefreshAction = true;
				
				if (showingTrackInfo || startTrackInfoTask) {
					// Reload right away while track info is showing or pending
					loadPlaylist(0L);
				} else {
					// Otherwise only reload a saved playlist older than one day
					loadPlaylist(86400000L);
				}
			}
			else {
				// Setup the playlist
				playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio94845/radio_playlist_464585_378700_94845")
				.setResources(this, R.array.Radio94845_track_files, R.array.Radio94845_track_titles, 
									  R.array.Radio94845_track_descriptions, 
									  R.array.Radio94845_track_types)
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				
				// The fixed playlist is built from resource arrays right away, so the list is
				// filled here. The expandable path fills it later from the manager's broadcasts.
				refreshList(listView);
			}
		}
		else {
			// The manager is already loading or expanding, so no new request is sent. Only the
			// refresh flags are set, and the indicator is shown during an expansion.
			if (savedInstanceState == null) {
				// Enable if service is perfoming a load or expand right now!
				boolean playlistExists = Playlist.isExpandable(this,
						 R.array.Radio94845_track_types,
  					     R.array.Radio94845_track_files);				
				needRefreshAction = playlistExpandable = playlistExists;
			}
			
			if (Radio94845_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		

		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Runs when the bind from onStart or playTrack completes. It stores the service, refreshes the
	 * controls, and reconciles playlists: an empty service gets ours, a matching one replaces ours
	 * so both share one object, and any other service playlist is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			audioService = (AudioService)serviceBinder.getService();
			serviceBound = true;
			updateNowPlaying();
			
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				// Re-sync playlist contained in service
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					// From here on the activity, the adapter and the service use the same Playlist
					// object.
					playlist = servicePlaylist;				
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// On a fresh start, unless refreshList has done so already, track 0 plays by the
				// same rule as there.
				if (initialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) { 
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, final IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)serviceBinder.getService();
			cacheBound = true;
			
			cacheService.requestItem("Radio94845_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			cacheSession = null;							
		}	
	};
	

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayMode(this);
		
		// bindRequested keeps a second onStart from binding again while a bind is pending. onStop
		// clears it after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			// Player type 3 is passed as an int extra, the same value onClick sends with play.
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}


		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so each start registers each receiver once.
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
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio94845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio94845.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// If the service is not bound yet, this does nothing and onServiceConnected refreshes the
		// controls later.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. An EXPANDED status expands again, and a SAVED
		// status reloads a saved playlist up to a day old.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			
			PlaylistStatus status = Radio94845_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();	
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();	
		
		// listState is applied once and then dropped, so a later resume keeps the user's current
		// scroll.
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
		LifecycleHelper.onPause(this);
		super.onPause();
		
		// Saving here, while the list is still laid out, gives refreshList the first visible row
		// and its offset to restore.
		saveListPosition();		

		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding; an expansion
		// asks for its own save.
		if (playlistExpandable && !Radio94845_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// If Audio Cache task is running, cancel it
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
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

		// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
		// paused, progressUpdater if playing.
		if (blinker != null) {
			blinker.stop();
		}
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The cached views are dropped so they are looked up again. A null titleView also lets
		// updateNowPlaying rewrite the title from the service.
		titleView = null;
		seekBar = null;
		
		// This clears the indicator and also startProgressWhenReady.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		AudioService audioService = this.audioService;
				
		// The running track-info task is cancelled with interruption, and its pending item is
		// dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;

		this.audioService = null;
		
		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
		
	}


	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list's scroll state is also kept in listState, which onResume applies if the
        // activity resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog's scroll offset is written only while the dialog is showing. Otherwise no
		// value is stored, and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
       	listState = savedInstanceState.getParcelable("listState");
    }


    /**
     * Starts an expansion. An empty playlist with this activity's folder, modes and owner is
     * placed in the manager first. Then the manager is given the resource array ids and the file
     * name and told to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and both
     * hide the indicator shown here.
     */
    private void expandPlaylist() {
		Intent expandIntent = new Intent("com.selrinex.Radio94845.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94845_PlaylistManager.class);

		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
							   	   .setFolder("Radio94845/radio_playlist_464585_378700_94845")									 
				                   .setLoadMode(Playlist.LoadMode.AUTOMATIC)
				                   .setShuffleMode(getShuffleMode())
				                   .setRepeatMode(Playlist.RepeatMode.OFF)
				                   .setOwner(getClass().getName())
				                   .build();

		if (newPlaylist != null) {
			// Set loaded playlist in the manager prior to starting the service
			Radio94845_PlaylistManager.setLoadedPlaylist(newPlaylist);
			
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94845_track_files);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94845_track_titles);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94845_track_descriptions);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94845_track_types);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94845_playlist.json");
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			
			showRefreshProgress();
		}
		else {
			// With no playlist built, a toast is shown and the list is redrawn from the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}    	
    }


    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * row and offset saved by saveListPosition.
     */
    private void refreshList(ListView listView) {        
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94845));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}		
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {		
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);		
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// On a fresh start with the service bound, track 0 starts when the service is stopped,
			// or when it is paused on another playlist; && binds tighter than ||. For example, a
			// service paused on this same playlist starts nothing. initialLoad is cleared either
			// way, so onServiceConnected does not repeat the check.
			if (initialLoad && playlist != null && audioService != null) {
				
				boolean audioPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !audioPlaylistIsLoaded) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

    
    /**
     * Makes position current, hands the playlist to the service and sends it a play intent with
     * that index. The item is read through the list adapter, so the adapter must already be set; a
     * null item returns after the index has already moved. Without a bound service, the play
     * intent is also used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item == null) {
			return;						
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);
	
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio94845.this, audioService.getClass()); 
	    	serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
	    	startService(serviceIntent);		    	

	    	
	    	// Start the music service, and bind to the service if it wasn't started
	    	titleView = null;
	    	
	    	// titleView was cleared just above, so updateNowPlaying, whether run here or after
	    	// binding, rewrites the title from the service.
	    	if (!serviceBound) {
	    		bindRequested = true;
	    		bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else {
	    		updateNowPlaying();
	    	}		    	
		}	
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// For example, row 2 with listOffset 0 plays track 2. A negative sum is ignored.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Applies the mode to the service and the playlist, and stores it under REPEAT_MODE where
	 * getRepeatMode reads it. The message is shown only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		
		SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike repeat, shuffle is set on the service's playlist object rather than on the service
	 * itself. It is stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.setShuffleMode(newMode);
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(newMode);
		}

		SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	

	/**
	 * Order of precedence is the stored preference, then the playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		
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

	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// A stored name that is not a RepeatMode constant makes valueOf throw.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	
	/**
	 * Stores the first visible row and its top offset for setSelectionFromTop in refreshList. For
	 * example, row 12 scrolled 30 px up stores listIndex 12 and listTop -30. The playlist's player
	 * state and current index are stored alongside.
	 */
	private void saveListPosition() {				
		final int position = getListView().getFirstVisiblePosition();
	
		final View firstView = getListView().getChildAt(0);				
		int offset = (firstView == null) ? 0 : firstView.getTop();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", offset);
				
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
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // With the share action on, the provider gets a share intent built from the current track
        // at menu creation. Otherwise the share item is removed.
        if (shareActionEnabled) {
	        MenuItem menuItem = menu.findItem(R.id.share);
	        if (menuItem != null) {
		        ShareActionProvider cp = (ShareActionProvider)menuItem.getActionProvider();
		        if (cp != null) {
		            cp.setShareHistoryFileName("share_history.xml");
		
		            Intent shareIntent = createShareIntent();
		            cp.setShareIntent(shareIntent);
		        }        
	        }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshMenuItem is kept so showRefreshProgress can swap in the progress view. A progress
        // request made before the menu existed is applied here.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		showRefreshProgress();
        	}
        }
        else {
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
        // The shuffle items leave handled false, so their result comes from ThemeHelper or the
        // superclass.
        boolean handled = false;

    	int itemId = item.getItemId();
        switch (itemId) {
        	case R.id.stop:

        		if (audioService != null) {
            		final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio94845.this, audioService.getClass()); 
       		    	startService(serviceIntent);
        		}
        		
        		handled = true;
          		break;
        		
        	case R.id.refresh:
        		// The scroll position is saved before expanding, so refreshList can restore it
        		// when the expanded playlist arrives.
        		saveListPosition();
        		expandPlaylist();
        		
        		handled = true;
        		break;
        		
        	case R.id.share:
    	        Intent shareIntent = createShareIntent();
   	        	startActivity(shareIntent);
    	        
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
        			AudioService currentService = audioService;
        		}
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;

        	default:
        		break;
        }       
        
        if (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            return true;
        }
        
        return false;
    }

    private boolean isPlaylistActive() {
		// Get the playlist currently loaded by the service,
		// and see if it's similar. If not, then our track
		// is not being streamed.
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }    

    /**
     * Builds the long-press menu for a valid playlist row. Each item's id is the row position and
     * its group picks the action, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Ringtone is offered only when the device reports telephony.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);

			}
			else {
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
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case -1:
                // Bubble event up to parent, return its result
                return super.onContextItemSelected(item);
        }

        // The item id holds the row position, so adding listOffset gives the playlist index.
        int position = item.getItemId() + listOffset;
        int groupId = item.getGroupId();
        
        // Groups 11 to 19 act on the cache and player: 11 and 12 download with and without
        // autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets position
        // and cached bytes, and 19 deletes the cache item.
        switch (groupId) {
        	case 1:
        		if (ringtoneMenuEnabled) {        			
                	setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        		}
        		break; 
        		
        	case 2:
        		if (notificationMenuEnabled) {        			
                	setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        		}
    			break; 
    			
        	case 3:
	    		if (alarmMenuEnabled) {        			
	            	setAsSound(position, RingtoneManager.TYPE_ALARM);
	    		}
    			break;  
    			
        	case 4:
	    		if (shareMenuEnabled) {
	    			Intent shareIntent = null;
	    			String content = null;
	    			
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(position);				
	    				if (audioItem != null) {
	    					// An empty description is replaced by listening_to with the app name.
	    					content = describeItem(audioItem);
		    				if (content.length() == 0) {
		    					content = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		    				}
			    			
			    			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			    			shareIntent.setType("text/plain");
			    			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
	    				}
	    				else {
	    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    				}
	    			}
	    			else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	    			
	    			if (shareIntent != null) {
	    				startActivity(shareIntent);
	    			}
	    		}
    			break; 
    			
        	case 6:
        		if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);				
   
			    	if (audioItem != null) {
			    		audioItem.getType().isLiveStream();
			    					
			    		// Track info task
			    		pendingItem = audioItem;
			    		// onPrepareDialog for this id reads pendingItem and starts the matching
			    		// track-info task.
			    		showDialog(Radio94845.GET_TRACKINFO_DIALOG);
			    	}
				}
        		break; 
        		
        	case 11:
        		if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null && audioItem.isCacheable() && false == audioItem.getType().isLiveStream()) {
		    			// With the cache service bound, the download is requested directly.
		    			// Otherwise the same request goes to AudioCacheService as a DOWNLOAD
		    			// intent with autoplay set to true.
		    			if (cacheService != null) {
		    				cacheService.downloadItem(audioItem.getUri(), false, true);
		    			}
		    			else {
				    		Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
			    			intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
			    			startService(intent);
		    			}			    			
			    	}
				}
        		break; 
        		
        	case 12:
        		if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
		    			if (cacheService != null) {
		    				cacheService.downloadItem(audioItem.getUri(), false, false);
		    			}
		    			else {
				    		Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
			    			intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
			    			startService(intent);
		    			}
			    	}
				}
        		break; 
        		
        	case 13:    
        		if (playlist != null && cacheService != null) {
	        		AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null) {
			    		cacheService.cancelDownload(audioItem.getUri());
			    	}
			    }		        		
        		break; 
        		
        	case 14:      
				playTrack(position);
				break;
				
        	case 15:
        		playTrack(position);
				break;

        	case 16:        		
        		if (audioService != null && playlist != null) {
        			// Only act if the service plays this playlist and this is its current track
        			boolean audioPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        			// Acting only on the service's current track keeps a long press on another row
        			// from pausing unrelated playback.
        			if (audioPlaylistIsLoaded && playlist.isCurrentIndex(position)) {
        				audioService.syncPlaylist();
        				audioService.setAutoPlay(false);
        				
		        		final Intent previousIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass()); 
				    	startService(previousIntent);
        			}
        		}
        		break;	        		
        		
        	case 17:        		
        		if (audioService != null && playlist != null) {
        			// Only act if the service plays this playlist and this is its current track
        			boolean audioPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        			if (audioPlaylistIsLoaded && playlist.isCurrentIndex(position)) {        			
	        			audioService.syncPlaylist();
	        			audioService.setAutoPlay(false);
	        			
		        		final Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
				    	startService(nextIntent);
        			}	        			
        		}
        		break;	   
        		
        	case 18:        		
        		if (audioService != null && playlist != null) {
        			// Only reset the service if it plays this playlist and this is its current track
        			boolean refreshed = false;
        			
        			boolean audioPlaylistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        			// For the current track, the player position is reset as well. For any other
        			// row, only the cached byte count is zeroed, and only when a cache service is
        			// bound.
        			if (audioPlaylistIsLoaded && playlist.isCurrentIndex(position)) {        			
	        			audioService.syncPlaylist();
	        			audioService.setAutoPlay(false);
	        			
	        			audioService.resetPosition();
        				
	        			if (cacheService != null) {
	        				cacheService.setBytes(playlist.getUri(position), 0);
	        			}
	        			
	        			refreshed = true;
        			}
        			else if (cacheService != null) {
        				cacheService.setBytes(playlist.getUri(position), 0);
        				refreshed = true;
        			}

        			if (refreshed) {
	      				BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}        				
        			}
        		}
        		break;     		
        		
        	case 19:  
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null) {
        				if (cacheService != null) {
        					cacheService.deleteItem(audioItem.getUri());
        				}
        				else {
   		    				Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
	    					startService(intent);
        				}
        			}
        		}
        		break;    
        		
        	default:
        		return super.onContextItemSelected(item);
        }
        
        return true;
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 0:				
				dialog = DialogFactory.create(Radio94845.this);
				break;
				
			case Radio94845.GET_TRACKINFO_DIALOG:
			{
		        ProgressDialog d = new ProgressDialog(Radio94845.this);
		        dialog = d;
		        
	        	d.setMessage(getString(R.string.getting_track_info));
	            d.setIndeterminate(true);
	            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
	            // next showDialog builds it afresh. With no task running, cancelling does nothing
	            // here.
	            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			
	            	@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;

				        	Radio94845.this.removeDialog(Radio94845.GET_TRACKINFO_DIALOG);								
						}
					}        	
	            });          	
			}
			break;

			case Radio94845.TRACKINFO_DIALOG:
			{
				LayoutInflater inflater = LayoutInflater.from(Radio94845.this);
				
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Radio94845.this);
				dialog = dialogBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        	@Override
			            public final void onClick(DialogInterface dialog, int which) {
			            	// Closing with OK or by cancelling clears showingTrackInfo, which
			            	// onPrepareDialog and onSaveInstanceState check.
			            	showingTrackInfo = false;
			            }
			        })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}        	
					})
					.create();		        
			}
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
		
		switch (id) {
			case Radio94845.TRACKINFO_DIALOG:
				// Each field below shows its heading, divider line and text when it is non-empty,
				// and hides all three with GONE otherwise, so the dialog shows no empty sections.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackTitle != null && trackTitle.length() > 0) {							
							titleText.setText(trackTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);				
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);					
					if (trackArtist != null && trackArtist.length() > 0) {						
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);							
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);							
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {						
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);						
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);							
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {						
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);					
						if (yearText != null) {
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);							
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);							
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {						
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);							
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);							
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {					
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until after the scroll view has laid
								// out the new description text.
								scrollView.post(new Runnable() {
				                 
									@Override
					                public final void run() {
					                	scrollView.scrollTo(0, scrollY);
					                }
					            });
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);							
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
					
				}				
				break;					
		
			case Radio94845.GET_TRACKINFO_DIALOG:
			{
				// Chooses how to fetch track info for pendingItem: MetadataTask for live streams,
				// AssetInfoTask for items stored as assets, and RemoteTrackInfoTask for anything
				// else. Each listener removes this dialog, fills the track fields, and shows
				// TRACKINFO_DIALOG.
				final AudioItem item = pendingItem;
				if (item != null) {
			    	if (item.getType().isLiveStream()) {
			    		pendingItem = item;
				       	MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
					        
				       		@Override
					        public final void onMetadata(ShoutcastInfo info) {
							    Radio94845.this.removeDialog(Radio94845.GET_TRACKINFO_DIALOG);
							    
							    pendingItem = null;
							    
								// A null or empty result keeps the plain item title and leaves
								// trackShoutcast empty.
								if (info != null && info != ShoutcastInfo.empty()) {
								    String lineSeparator = System.getProperty("line.separator");
								    
									// For example, item "Station" with song "Tune" gives
									// "Station", two line separators, then "Tune".
									if (info.getSongTitle().length() > 0) {
										trackTitle  = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
									}
									else {
										trackTitle = item.getTitle();
									}

									StringBuilder b = new StringBuilder();
									// A non-zero status reads as online. The following lines show
									// current and unique listeners, peak, maximum and bitrate, one
									// per line.
									b.append((info.getStatus() != 0 ? Radio94845.this.getString(R.string.metadata_status_online) : Radio94845.this.getString(R.string.metadata_status_offline)));
									b.append(lineSeparator);
									b.append(Radio94845.this.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
									b.append(lineSeparator);
									b.append(Radio94845.this.getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
									b.append(lineSeparator);
									b.append(Radio94845.this.getString(R.string.metadata_max_listeners, info.getMaxListeners()));	
									b.append(lineSeparator);
									b.append(Radio94845.this.getString(R.string.metadata_bitrate, info.getBitrate()));
									
									trackShoutcast = b.toString();
								}
								else {
									trackTitle = item.getTitle();
									trackShoutcast = "";
								}
								
								trackArtist = "";
								trackAlbum = "";								
								trackYear = "";
								trackDescription = item.getDescription();	
								
								scrollY = 0;
								
								showingTrackInfo = true;
								trackInfoTask = null;
								
								Radio94845.this.showDialog(Radio94845.TRACKINFO_DIALOG);
					        }
				       	};

						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
				       	task.execute(item.getUri());
			    	}
			    	else {			        	
				       	final AudioItem itemToCheck = item; 
				        
				        pendingItem = item;				        
						TrackInfoListener listener = new TrackInfoListener () {
				
							@Override
					        public final void onTrackInfo(TrackInfo info) {								   
							    Radio94845.this.removeDialog(Radio94845.GET_TRACKINFO_DIALOG);
							    
							    pendingItem = null;
						    	
							    trackTitle = itemToCheck.getTitle();							    
				        		if (info != null) {
				        			trackArtist = info.getArtist();
				        			trackAlbum = info.getAlbum();
				        			trackYear = info.getYear();
				        		}
				        		else {
				        			trackArtist = "";
				        			trackAlbum = "";
				        			trackYear = "";
				        		}
				        		trackShoutcast = "";		        						    	
						    	trackDescription = itemToCheck.getDescription();
						    	
						    	scrollY = 0;
						    	
						    	showingTrackInfo = true;
						    	trackInfoTask = null;
						    	
								Radio94845.this.showDialog(Radio94845.TRACKINFO_DIALOG);
					        }
					    };
					                    		
						if (itemToCheck.isAsset()) {
		    				AssetInfoTask task = new AssetInfoTask(listener);
	    					trackInfoTask = task;
	    					
	    					try {
	    						String fileName = itemToCheck.getUri();
	    						// Asset paths are the folder, "/" and the item URI. For example,
	    						// folder "music" and URI "a.mp3" open "music/a.mp3"; an empty
	    						// folder leaves the URI alone.
	    						String folder = playlist != null ? playlist.getFolder() : "Radio94845/radio_playlist_464585_378700_94845";
	    						
	    						if (folder != null && !"".equals(folder)) {
	    							fileName = folder + "/" + fileName;
	    						}
	    						AssetFileDescriptor afd = getAssets().openFd(fileName);
				    				task.execute(afd);
	    					}
				    		catch (IOException e) {				        		
				    			e.printStackTrace();
				            	
				            	trackInfoTask = null;
				            	pendingItem = null;
				            	
				            	if (handler != null) {
									handler.post(new Runnable() {
				                 
										@Override
						                public final void run() {
						            		Radio94845.this.removeDialog(Radio94845.GET_TRACKINFO_DIALOG);
						                	
								            pendingItem = null;
								            
								        	trackInfoTask = null;

								        	trackTitle = itemToCheck.getTitle();
							        		trackArtist = "";
							        		trackAlbum = "";
							        		trackYear = "";
							        		trackShoutcast = "";								        		
							        		trackDescription = itemToCheck.getDescription();
							        		
									    	scrollY = 0;

							        		showingTrackInfo = true;

							            	Radio94845.this.showDialog(Radio94845.TRACKINFO_DIALOG);
						                }
						            });	
				            	}
				    		}
		    			}
		    			else {
		    				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
		    				trackInfoTask = task;
		    				task.execute(itemToCheck.getUri());
		    			}
					}
				}
				else {
					// With no pending item, the dialog is removed on a later pass of the message
					// loop and a toast reports the failure.
					if (handler != null) {
						handler.post(new Runnable() {
	                 
							@Override
			                public final void run() {
			            		Radio94845.this.removeDialog(Radio94845.GET_TRACKINFO_DIALOG);
			            		
								Toast.makeText(Radio94845.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			                }
			            });	
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager counts
	 * as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;			
		}
		
		return true;
	}
	
	/**
	 * Sends the item, its folder and the sound type to SetRingtoneService, after checks that each
	 * end in a toast when they fail. External storage must be mounted, a playlist and a valid item
	 * must exist, live streams are refused, and a ringtone needs telephony.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (false == hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();												
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Only the three RingtoneManager types used by onContextItemSelected are accepted; any other
	 * type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
		
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * While the service is active, the text is listening_to with the now-playing text, unless that
	 * text is empty or the no_track string. The current item's URI follows when it is shareable.
	 * Otherwise the playlist's current item is described, and an empty result falls back to
	 * listening_to with the app name.
	 */
	private Intent createShareIntent() {
		String content = "";
		
        if (audioService != null && true == audioService.isActive()) {
        	String text = audioService.getNowPlayingText();
    		if (text != null && text.length() > 0 && false == text.equals(getString(R.string.no_track))) {
    			content = getString(R.string.listening_to, text);
    		}
    		
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.hasShareableUri()) {
    			if (content.length() > 0) {
    				content += " ";
    			}    			
    			content += item.getUri();
    		}        	
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	AudioItem item = playlist.getCurrentItem();
        	content = describeItem(item);
        }        

		if (content.length() == 0) {
			content = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		
		return intent;
	}
	
	/**
	 * Builds "title (album, artist, year) uri" from whichever parts are non-empty. For example,
	 * title "Song", album "Live", artist "Band" and no year give "Song (Live, Band)". The URI is
	 * appended only when it is shareable, and an item with an empty title is described by its URI
	 * alone. Every result is wrapped in listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String content = "";
		
		if (audioItem != null) {
			content = audioItem.getTitle();
			
			if (content != null && content.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;

				boolean atLeastOne = hasAlbum || hasArtist || hasYear;
				if (atLeastOne) {
					content += " (";
					
					if (hasAlbum) {
						content += album;
						
						if (hasArtist) {
							content += ", " + artist;
						}
						if (hasYear) {
							content += ", " + year;
						}
					}
					else if (hasArtist) {
						content += artist;
						
						if (hasYear) {
							content += ", " + year;
						}						
					}
					else if (hasYear) {
						content += year;
					}
					
					content += ")";					
				}
				
				if (audioItem.hasShareableUri()) {
					if (content.length() > 0) {
						content += " ";
					}				
					content += audioItem.getUri();
				}
			}
			else {
				String text = audioItem.getUri();
				if (text != null && text.length() > 0) {
					String content2 = audioItem.getUri();
					content = content2;
				}
				else {
					content = "";
				}
			}
		}
		
		content = getString(R.string.listening_to, content);
		
		return content;
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first hands the playlist to the service, then asks it to start the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);	
				audioService.syncPlaylist();

				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio94845.this, audioService.getClass()); 
		    	serviceIntent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    	serviceIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
		    	startService(serviceIntent);
			}
		}
		else if (id == R.id.pause) {
	   		if (audioService != null) {
	    		final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio94845.this, audioService.getClass()); 
		    	startService(serviceIntent);
	    	}		
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
	    		final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio94845.this, audioService.getClass()); 
		    	startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this playlist, prev and next go to the service. Otherwise
			// only the local playlist's current index moves and the rows are redrawn.
			if (this.isPlaylistActive()) {
        		final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()); 
		    	startService(previousIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}
		}
		else if (id == R.id.next) {
			if (this.isPlaylistActive()) {
        		final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass()); 
		    	startService(nextIntent);
			}
			else {
				if (playlist != null) { 
					playlist.advance(Playlist.AdvanceMode.MANUAL);	
				
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}
		}
		else if (id == R.id.indicator_shuffle_box) {
			// The toggle reads getShuffleMode, so the saved preference decides which state counts
			// as current.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
			// each step.
			Playlist.RepeatMode mode = getRepeatMode();
			
			switch (mode) {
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

	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			// Show the progress once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing the flag here also cancels a request made before the menu existed.
		startProgressWhenReady = false;
	}
	

	/**
	 * Refreshes title, time and buttons from the service, but only while the service plays this
	 * playlist. The title is rewritten only when titleView is null, as it is after playTrack or
	 * onStop cleared it. While playing, progressUpdater is removed and reposted on the time view,
	 * so repeated calls do not stack copies there.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistActive()) {
			if (true == audioService.isActive())
			{
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int actualPosition = audioService.getPosition();
				if (actualPosition != -1) {
					setTimeText(TimeFormatter.format(actualPosition));
				}
				else {
					setTimeText("0:00");					
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	

	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age in
	 * milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxMillisecsSinceRefresh) {
		Intent loadIntent = new Intent("com.selrinex.Radio94845.PlaylistManager.action.LOAD", null, this, Radio94845_PlaylistManager.class);
		
		loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94845_playlist.json");
		loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecsSinceRefresh);
		
		startService(loadIntent);		
	}
	
	/**
	 * The manager saves whichever playlist is set on it, so the current one is set before the save
	 * intent goes out.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.selrinex.Radio94845.PlaylistManager.action.SAVE", null, this, Radio94845_PlaylistManager.class);
		
		saveIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94845_playlist.json");
		
		Radio94845_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(saveIntent);		
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The buttons show the not-playing state unless this playlist is the one the service
		// plays, even when isPlaying is true.
		isPlaying = isPlaying && isPlaylistActive() ? true : false;
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing another.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}		
		}
	}
	
	/**
	 * The time view is looked up on first use and cached; onStop does not clear it.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			this.timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	/**
	 * statusText records every title set here, so it is saved across recreation and used to tell
	 * whether no_track is showing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
}
