/*
 * An Android list screen that shows a radio playlist, drives a bound audio playback service
 * through start intents, and mirrors the service's state in play and pause buttons, a title line,
 * a time label and a seek bar. On creation it either builds the playlist straight from resource
 * arrays or asks a playlist manager service to load a saved JSON playlist or expand one from those
 * arrays. The manager answers with broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, which is handed to the audio service and to the list adapter. onStart binds the audio
 * service and registers three receivers, and onStop saves the playlist, unbinds, unregisters and
 * stops the timers, so bindings and receivers live only between those calls. Context and option
 * menus start playback actions, set ringtones through a service, share track text and fetch track
 * details shown in managed dialogs.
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
import android.content.SharedPreferences.Editor;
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
import com.selrinex.MetadataTask.MetadataListener;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.PlaylistBuilder;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio94838 extends SherlockListActivity implements View.OnClickListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen; onCreate resolves the action bar look from it with
	 * the "list" key.
	 */
	private static ThemeHelper.ThemeResolver themeResolver = new ThemeHelper.ThemeResolver();
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it once from ThemeHelper, and
	 * the action bar, share text and about text reuse it afterwards.
	 */
	int themeColor = -1;

	/**
	 * Background pass that reconciles each playlist row's cache record with the files on disk and
	 * with the player's current track, returning a Boolean that tells onPostExecute whether the
	 * list must be redrawn. It reads everything through the host field, so host has to be assigned
	 * before execute, and the pass does nothing unless both the playlist and the cache service are
	 * present.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set to true whenever any cache record is changed during the pass; the list is
			// redrawn only in that case.
			boolean refreshNeeded;
			
			// Without a playlist or a cache service there is nothing to reconcile, and the result
			// is false.
			if (host.playlist != null && host.audioCacheService != null) {
				// Both settings are read once per pass. When deleteOnExit is false, fileExists
				// stays false below, so every complete record is marked as not saved.
				boolean deleteOnExit = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownload();
				
				if (host.audioService != null) {
					// playlistIsActive means the service plays from this same playlist. When it
					// does not, currentItem is the empty item, so no row is treated as the current
					// track and all playing or streaming markers get cleared.
					boolean playlistIsActive = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistIsActive) {
						currentItem = host.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					int trackCount = host.playlist.size();
					refreshNeeded = false;
					// The loop checks isCancelled on every row so that the cancel issued from
					// onStop ends the pass early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (host.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								// A record marked complete is checked against its file. If the
								// file is missing, or the check is skipped because deleteOnExit is
								// false, the record is flagged as not saved and the row must be
								// redrawn.
								if (cacheItem.isComplete()) {
									boolean fileExists = false;
									if (deleteOnExit) {
										if (host.audioCacheService != null && uri != null && uri.length() > 0) {
											String filename = host.audioCacheService.getFilePath(uri);
											File file = new File(filename);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										host.audioCacheService.setSaved(uri, false);
										refreshNeeded = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								// Queued records are downloaded only when auto-download is on and
								// the item is cacheable and not a live stream, using the same
								// arguments as the "cache and queue" context action.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()) {
										if (!item.getType().isLiveStream()) {
											host.audioCacheService.downloadItem(item.getUri(), false, false);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistIsActive || !isCurrentTrack) {
										host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										refreshNeeded = true;
									}
								}
							}
							// The current track's state is then rewritten from the service. For
							// example, if the service streams row 3 of this playlist, row 3
							// becomes STREAMING and a row 5 left over as PLAYING becomes STOPPED.
							// A track that is neither playing nor paused keeps its record
							// unchanged.
							if (playlistIsActive && isCurrentTrack) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										refreshNeeded = true;
									}
									else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										refreshNeeded = true;
									}
								}
								else if (host.audioService.isPaused()) {
									host.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									refreshNeeded = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file-existence check runs; play
					// states are left as they are.
					int n = host.playlist.size();
					refreshNeeded = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (host.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.isComplete()) {
									boolean fileExists = false;
									if (deleteOnExit) {
										if (host.audioCacheService != null && uri != null && uri.length() > 0) {
											String filename = host.audioCacheService.getFilePath(uri);
											File file = new File(filename);
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										host.audioCacheService.setSaved(uri, false);
										refreshNeeded = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				refreshNeeded = false;
			}
			
			// The task is declared with raw types, so the flag is boxed and cast back in
			// onPostExecute.
			return new Boolean(refreshNeeded);
		}


		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; a cancelled pass never touches the adapter, even if it found
			// changes.
			Boolean refreshNeeded = (Boolean) result;
			if (!isCancelled()) {
				if (refreshNeeded) {
					BaseAdapter listAdapter = (BaseAdapter) host.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
		
		Radio94838 host;
	}

	////////////////////////////////////////////////
	
	private Playlist playlist;
    private CacheLoadTask cacheHelper;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so that a pass cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Handles replies to the LOAD, EXPAND and SAVE requests sent to the playlist manager. It is
     * registered only between onStart and onStop, so replies that arrive while the screen is
     * stopped are lost; onRestart makes up for this by asking the manager for its status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                	// Worked out before the playlist field is replaced: true when the service has
                	// no playlist yet, or holds the same playlist as the one this screen showed
                	// until now.
                	boolean serviceHasPlaylist = false;
                	boolean rebuildAdapter = false;
                	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                		serviceHasPlaylist = true;
                	}
                    // Repeat mode comes from the saved preference, and shuffle mode comes from
                    // getPlaylistMode().
                    RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
                    ShuffleMode shuffleMode = getPlaylistMode();
                    rebuildAdapter = true;
                    // The manager passes the playlist through its static slot rather than in the
                    // intent. A null slot means nothing was produced, and the broadcast is then
                    // ignored.
                    Playlist loadedPlaylist = Radio94838_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                		playlist = loadedPlaylist;
                		playlist.setRepeatMode(repeatMode);
                		playlist.setShuffleMode(shuffleMode);
                		// The service is synced before setupList so that the first-launch check
                		// inside setupList compares against the service's updated playlist; the
                		// loaded list is then saved back through the manager, which also
                		// republishes it in the static slot.
                		syncServicePlaylist(playlist);
                        setupList(getListView());
                        savePlaylist();
                        if (rebuildAdapter) {
                    		// rebuildAdapter is always true at this point, so the service is
                    		// re-pointed at the new object exactly when serviceHasPlaylist was
                    		// true.
                    		if (serviceHasPlaylist) {
                            	audioService.setPlaylist(playlist);
                                audioService.syncPlaylist();
                    		}
                        }
                        updateNowPlaying();
                        
                		// A paused service leaves the time label blinking, as it does after a
                		// fresh bind.
                		if (audioService != null && isPlaylistActive()) {
                        	PlaybackState playerState = audioService.getState();
                        	if (playerState == PlaybackState.Paused) {
                            	if (blinker != null) {
                            		blinker.start();
                            	}
                        	}
                        }
                    }
                }
                else if ("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                	// A load that produced no playlist falls back to expanding one from the
                	// resource arrays; that reply arrives later as PLAYLIST_EXPANDED or ERROR.
                	expandPlaylist();
                }
                else if ("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                	// Follows the same steps as PLAYLIST_LOADED but does not save, since
                	// expandPlaylist asks the manager to save after expanding, and it does not
                	// refresh the now-playing line. The refresh spinner is hidden even when the
                	// slot is empty.
                	boolean serviceHasPlaylist = false;
                	boolean rebuildAdapter = false;
                	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                		serviceHasPlaylist = true;
                	}
                    RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
                    ShuffleMode shuffleMode = getPlaylistMode();
                    rebuildAdapter = true;
                    Playlist loadedPlaylist = Radio94838_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                		playlist = loadedPlaylist;
                		playlist.setRepeatMode(repeatMode);
                		playlist.setShuffleMode(shuffleMode);
                		syncServicePlaylist(playlist);
                        setupList(getListView());
                        if (rebuildAdapter) {
                    		if (serviceHasPlaylist) {
                            	audioService.setPlaylist(playlist);
                                audioService.syncPlaylist();
                    		}
                        }
                    }
                	hideRefreshProgress();
                }
                else if ("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                }
                else if ("com.selrinex.Radio94838.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // The status extra holds a PlaylistStatus constant name; valueOf throws on any
                    // other non-null text. Only an expand failure stops the spinner.
                    String s = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
                    PlaylistStatus status = null;
                    if (s != null) {
                    	status = PlaylistStatus.valueOf(s);
                        switch (status) {
                        case ERROR_EXPANDING:
                        	hideRefreshProgress();
                        	break;
                        default:
                        }
                    }
                }
            }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing when the service is not bound or no playlist was given.
        if (audioService != null && loadedPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetSeed();
				// When the service's list differs in content from the new one, the current track
				// is carried over only if both are the same playlist; for a different playlist the
				// method returns and the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the new list is searched, first for the item and then for
					// its URI. Example: service index -1 with the current item's URI at row 2 of
					// the new list gives index 2.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						currentIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						}
					}
					// An index that is still -1, or out of range, leaves the new list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the player state lets the rows show the playing or paused marker right
				// away.
				PlaybackState playerState = audioService.getState();
				loadedPlaylist.setPlaybackState(playerState);
			}
        	// Also reached when the service had no playlist, so a bound service always ends up
        	// holding the new list.
        	audioService.setPlaylist(loadedPlaylist);
            audioService.syncPlaylist();
        }
    }

    ///////////////////////////////////////////////////////
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
        Radio94838 owner;
}
    
    ///////////////////////////////////////////////////////

    private SeekBar progressBar;
    /**
     * Both labels are looked up lazily by setTimeText and setTrackTitle. A null titleText also
     * acts as a signal for updateNowPlaying to rewrite the title, which is why playTrack and
     * onStop clear it.
     */
    private TextView timeText;
    private TextView titleText;
    private ImageView albumArt;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle; it is saved in the instance state and shown again by
     * onCreate.
     */
    private String statusText;
	
	/**
	 * Track-info values filled by the fetch callbacks in onPrepareDialog and shown by the
	 * track-info dialog; all of them are kept across recreation in the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; when not null at save time it is stored so
	 * onCreate knows a fetch was under way.
	 */
	AudioItem currentAudioItem;
	/**
	 * The running details fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by each callback when it finishes.
	 */
	TrackInfoTask trackInfoTask;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);
        // The controls stub is swapped for the radio controls layout and its title text gets a
        // fixed gray color. A parse failure is ignored, leaving the layout's own color.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
            	stub.setVisibility(View.GONE);
            }
            else {
            	TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
            	if (titleText != null) {
                	try {
                    	int color = ColorParser.parse("#" + "bebebe");
                    	titleText.setTextColor(color);
                	}
                	catch (IllegalArgumentException iae) {
                	}
                }
            }
        }
        
        // The buttons are found once, and clicks on them are routed to onClick on this activity.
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

        // -1 is the unset marker; a value kept from earlier is not resolved again.
        if (themeColor == -1) {
        	themeColor = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeColor);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        boolean trackInfoPending;
        // trackInfoPending is true when a details fetch was running or the details dialog was open
        // when the state was saved.
        if (icicle != null) {
    		showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
    		currentAudioItem = icicle.getParcelable(GETTING_TRACK_INFO);
    		trackInfoPending = currentAudioItem != null ? true : showingTrackInfo;
    		trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
    		trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
    		trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
    		trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
    		trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
    		trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
    		trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);

    		statusText = icicle.getString(STATUS_TEXT);
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}

    		refreshPending = icicle.getBoolean(REFRESH_PENDING);
    		refreshNeeded = icicle.getBoolean(REFRESH_NEEDED);

    		playlistExpandable = icicle.getBoolean(PLAYLIST_EXPANDABLE);
        }
        else {
    		trackInfoPending = false;
        }
        // firstLaunch is true only for a fresh creation; setupList or onServiceConnected use it to
        // start track 0 once, then clear it.
        firstLaunch = (icicle == null);
        // When the manager is idle, the playlist is either requested from the saved JSON or built
        // here from resource arrays. For an expandable list the maximum age is 24*60*60*1000 =
        // 86,400,000 ms, or 0 while a track-info dialog is pending.
        if (!Radio94838_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio94838_track_types, R.array.Radio94838_track_files);
            if (playlistExpandable) {
            	refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoPending) {
                	maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
            	// A playlist that cannot be expanded is built straight from the resource arrays,
            	// with repeat off and the stored shuffle mode, and shown at once.
            	playlist = new PlaylistBuilder(this).setFolder("Radio94838/radio_playlist_464585_378700_94838")
                        .setResources(this, R.array.Radio94838_track_files, R.array.Radio94838_track_titles,
                        		R.array.Radio94838_track_descriptions, R.array.Radio94838_track_types)
                        .setLoadMode(LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();
            	setupList(listView);
            }
        }
        else {
        	// The manager is busy and its reply broadcast will bring the playlist. Only a fresh
        	// creation works out expandability again, since a recreation already restored it, and
        	// the spinner is requested while an expand runs.
        	if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94838_track_types, R.array.Radio94838_track_files);
            	refreshNeeded = playlistExpandable;
            }
            if (Radio94838_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));

     	ActivityHelper.init(this);

     	// The current rotation is recorded once, at creation.
     	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
     	if (display != null) {
     		displayRotation = display.getRotation();
     	 }
    }

    /**
     * Binds the audio service and registers the three receivers that onStop removes again.
     * serviceBinding stops a second bind request while one is still pending, and each receiver is
     * created only if onStop cleared it.
     */
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeColor);
        
        playMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
            // Player type 3 is sent on binding and again with the play button's intent in onClick.
            intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selrinex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selrinex.Radio94838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selrinex.Radio94838.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, intentFilter);
            }
        }

    	// Until the service connects, audioService is null on the first start and this does
    	// nothing; onServiceConnected repeats the call.
    	updateNowPlaying();
    }
    
    ////////////////////////////////////////////////
    
    protected void onRestart() {
    	super.onRestart();
        
    	if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Radio94838_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
    	}
    }

    protected void onResume() {
    	super.onResume();
        
        // The saved list scroll state is applied once and then dropped, so later resumes keep the
        // user's current scroll position.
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

    /**
     * The list position and player state are written to preferences on every pause, so setupList
     * can restore the scroll position later.
     */
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        savePlaybackState();
        
        retainingConfig = false;
    }

    protected void onUserLeaveHint() {
    	AudioService audioService = this.audioService;
    }

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    private boolean retainingConfig;

    private int displayRotation = -1;
    boolean showingTrackInfo;
    
    /**
     * Tears down everything onStart set up. The playlist is saved first, unless the manager is
     * already saving or expanding, because the save writes the current object through the
     * manager's static slot.
     */
    protected void onStop() {
        super.onStop();

        boolean savePlaylist = false;
    	if (playlistExpandable) {
    		boolean savingOrExpanding = Radio94838_PlaylistManager.isSavingOrExpanding(this);
    		if (!savingOrExpanding) {
    			savePlaylist = true;
    		}
        	if (savePlaylist) {
            	savePlaylist();
        	}
    	}
    	
    	if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
    	}
    	
        // serviceBinding is reset along with serviceBound so that the next onStart binds again;
        // the audioService reference itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

    	// Restarted by onServiceConnected after the next onStart rebinds: the blinker if still
    	// paused, the updater if playing.
    	if (blinker != null) {
    		blinker.stop();
    	}
    	// The label is made visible because the blinker may have stopped while it was hidden. The
    	// updater is removed from both views because it posts itself through whichever of the two
    	// existed.
    	if (timeText != null) {
    		timeText.setVisibility(View.VISIBLE);
    		timeText.removeCallbacks(progressUpdater);
    	}
    	if (progressBar != null) {
    		progressBar.removeCallbacks(progressUpdater);
    	}

    	// Clearing titleText makes the next updateNowPlaying rewrite the title, and the seek bar
    	// is looked up again when needed.
    	this.titleText = null;
    	this.progressBar = null;
    	
   		// Also clears refreshPending, so no spinner request carries over to the next menu.
   		hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;
    	// A fetch still running is cancelled, so its callback cannot show a dialog on a destroyed
    	// activity.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	currentAudioItem = null;
        this.audioService = null;
        
        // The album art's image and background drawables are released along with the view
        // reference.
        if (albumArt != null) {
        	albumArt.setImageDrawable(null);
        	albumArt.setBackgroundDrawable(null);
        	albumArt = null;
        }
	}

    public Object onRetainNonConfigurationInstance() {
    	// Set here and reset in onPause.
    	retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

	private static final String listState_key = "listState";
	private Parcelable listState;

	/**
	 * Saves the list scroll, any pending fetch item, the dialog flag and its texts, the menu
	 * refresh flags and the title text. The dialog's scroll offset is written only while the
	 * dialog is showing; otherwise onCreate reads the default of 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ListView view = getListView();
        listState = view.onSaveInstanceState();
        outState.putParcelable(listState_key, listState);

        if (currentAudioItem != null) {
        	outState.putParcelable(GETTING_TRACK_INFO, currentAudioItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
        		View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                	trackInfoScrollY = scrollView.getScrollY();
        			outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
    	}
    	outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(REFRESH_PENDING, refreshPending);
		outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);

    	// Kept in listState here and applied in onResume, after the adapter may have been set.
    	listState = savedInstanceState.getParcelable(listState_key);
	}

    //////////////////////////////////
    
    private void expandPlaylist() {
        Intent intent = new Intent("com.selrinex.Radio94838.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio94838_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this).setFolder("Radio94838/radio_playlist_464585_378700_94838")
                .setLoadMode(LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();
    	if (playlist != null) {
            Radio94838_PlaylistManager.setCurrentPlaylist(playlist);
        	
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94838_track_files);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94838_track_titles);
            intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94838_track_descriptions);
            intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94838_track_types);
            intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94838_playlist.json");
            intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(intent);
            showRefreshProgress();
    	}
    	else {
    		// When no playlist object could be built, the list is shown with whatever playlist the
    		// screen already holds.
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		setupList(getListView());
    	}
    }
	
    /////////////////////////////////////
    
    private void setupList(ListView listView) {
        if (listView != null) {
        	if (getListAdapter() == null) {
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio94838));
        	}
        	else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            	if (adapter != null) {
                	adapter.setPlaylist(playlist);
            	}
        	}
        	
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Values from savePlaybackState; both default to 0, the top of the list, when
                // nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

			if (firstLaunch && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// && binds tighter than ||, so this reads "stopped, or paused on another
				// playlist". Example: paused on a different station list, it starts row 0 here;
				// paused on this list, it leaves playback alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
	    			playTrack(0);
				}
    			// Cleared only when playlist and service are both present; otherwise
    			// onServiceConnected gets the same chance after binding.
    			firstLaunch = false;
        	}
        }
	}

    private boolean firstLaunch;

    /**
     * Starts playback of one row. The adapter must already be set, since the item is fetched from
     * it. The service receives the whole playlist and the index, and titleText is cleared so the
     * next updateNowPlaying rewrites the title. An unbound service is bound with the same intent,
     * and otherwise the now-playing view is refreshed at once.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
        	playlist.setCurrentIndex(index);
    	}
    	
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);

        	startService(intent);
            
            titleText = null;
        	if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
            	updateNowPlaying();
            }
        }
    }

    protected void onListItemClick(ListView listView, View view, int position, long id) {
    	// listOffset maps a row position to a playlist index; with its default of 0 the two are
    	// equal.
    	int index = listOffset + position;
    	if (index >= 0) {
    		playTrack(index);
    	}
        super.onListItemClick(listView, view, position, id);
    }

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE_PREF. PlaylistManagerReceiver and the repeat indicator read that value back, so
	 * the stored value is the mode that survives reloads.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.setRepeatMode(repeatMode);
        }
        
        boolean storePreference = true;
        if (storePreference) {
    		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    		if (preferences != null) {
    			Editor editor = preferences.edit();
    			if (editor != null) {
					editor.putString(REPEAT_MODE_PREF, repeatMode.name());
			   		editor.commit();
    			}
    		}
        }
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
	}

	/**
	 * Sets the shuffle mode on this screen's playlist and on the service's, which may be the same
	 * object, then stores its name under PLAYLIST_MODE_PREF for getPlaylistMode.
	 */
	private void setPlaybackMode(ShuffleMode shuffleMode, String toast) {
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

        boolean storePreference = true;
        if (storePreference) {
    		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    		if (preferences != null) {
    			Editor editor = preferences.edit();
    			if (editor != null) {
					editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
			   		editor.commit();
    			}
    		}
        }
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
	}

	/**
	 * The stored preference wins, then this screen's playlist, then the service, then SEQUENTIAL.
	 * valueOf throws if the stored text is not a ShuffleMode name.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			String savedMode = preferences.getString(PLAYLIST_MODE_PREF, null);
			if (savedMode != null) {
				mode = ShuffleMode.valueOf(savedMode);
			}
		}
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.getShuffleMode();
        	}
        	else if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	}
        	else {
        		mode = ShuffleMode.SEQUENTIAL;
        	}
        }
        return mode;
	}
	
    /**
     * Records the first visible row and its pixel offset. Example: row 12 scrolled 30 px above the
     * top gives listIndex 12 and listTop -30, which setSelectionFromTop in setupList restores. The
     * activity's own preferences are used, not the PREFERENCES_KEY file.
     */
    private void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
	            editor.putInt("listIndex", listIndex);
	            editor.putInt("listTop", listTop);
	            if (playlist != null) {
		            // The player state and index are saved only when a playlist exists.
		            editor.putString("playerState", playlist.getPlayerState().name());
		            editor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            editor.commit();
            }
        }
    }

	/**
	 * The share provider is attached only when shareProviderEnabled is set; otherwise its item is
	 * removed. The refresh item is kept only when refreshNeeded is set, and a spinner requested
	 * before the menu existed is shown now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
			    	shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = buildShareIntent();
				    shareActionProvider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
	    	if (refreshPending) {
	    		showRefreshProgress();
	    	}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Actions that set handled fall through no further. Shuffle changes leave handled false, so
	 * after being applied they are also passed to ThemeHelper and the superclass. Repeat changes
	 * count as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean handled = false;
		
		switch (aItem.getItemId()) {
			case R.id.stop: {
		        if (audioService != null) {
			    	Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
		        }
		        handled = true;
				break;
			}
			// The scroll position is saved before expanding so that setupList can restore it once
			// the rebuilt list arrives.
			case R.id.refresh: {
	            savePlaybackState();
	            expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
		       	Intent intent = buildShareIntent();
	        	startActivity(intent);
	        	handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaybackMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaybackMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
		        if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
		        	handled = true;
		        }
				break;
			}
			case R.id.repeat_mode_single: {
		        if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
		        	handled = true;
		        }
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
		        	handled = true;
		        }
				break;
			}
			case R.id.goto_current_track: {
		        if (playlist != null) {
		        	AudioService audioService = this.audioService;
		        }
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	handled = true;
				break;
			}
		}

		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, aItem) || super.onOptionsItemSelected(aItem);
		}
		
		return handled;
	}
	
	/**
	 * True only when the service holds the same playlist as this screen. It gates the service
	 * broadcasts, the button updates and the prev and next routing.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;

		if (audioService != null && playlist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
		       	active = true;
			}
		}

		return active;
	}
	
	/**
	 * In context menus the group id selects the action and the item id carries the row position.
	 * onCreateContextMenu adds only the track-info, ringtone, notification, alarm and share
	 * groups; onContextItemSelected handles the remaining groups too.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE = 11;
	private static final int MENU_GROUP_CACHE_AND_QUEUE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CACHE_REMOVE = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = contextMenuInfo.position + listOffset;
		
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
			    AudioItem item = playlist.getItem(position);
				if (item != null) {
			        menu.setHeaderTitle(item.getTitle());
			        menu.add(Radio94838.MENU_GROUP_TRACK_INFO, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else {
			        menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
	        	if (ringtoneEnabled && hasTelephony()) {
			        menu.add(Radio94838.MENU_GROUP_RINGTONE, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
	        	}
	        	if (notificationEnabled) {
		            menu.add(Radio94838.MENU_GROUP_NOTIFICATION_SOUND, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
	        	}
	        	if (alarmEnabled) {
		            menu.add(Radio94838.MENU_GROUP_ALARM_SOUND, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
	        	}
	        	if (shareEnabled) {
	                menu.add(Radio94838.MENU_GROUP_SHARE, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
	        	}
        	}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;
		
		int menuPosition = menuItem.getItemId();
		if (menuPosition != -1) {
			int position = listOffset + menuPosition;
		    int type = menuItem.getGroupId();
			
			switch (type) {
			    case Radio94838.MENU_GROUP_RINGTONE: {
			    	if (ringtoneEnabled) {
			    		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			    	}
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_NOTIFICATION_SOUND: {
			    	if (notificationEnabled) {
			    		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			    	}
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_ALARM_SOUND: {
			    	if (alarmEnabled) {
			    		setRingtone(position, RingtoneManager.TYPE_ALARM);
			    	}
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_SHARE: {
			    	if (shareEnabled) {
			    		Intent intent = null;
			    		
			    		if (playlist != null) {
				    		AudioItem item = playlist.getItem(position);
				    		if (item != null) {
				    			// An empty description is replaced by the "listening to" text with
				    			// the app name for the current theme.
				    			String description = buildTrackDescription(item);
				    			if (description.length() == 0) {
				    				String themeName = ThemeHelper.getAppName(this, themeColor);
					    			description = getString(R.string.listening_to, themeName);
				    			}
				    	        intent = new Intent(android.content.Intent.ACTION_SEND);
				    	        intent.setType("text/plain");
				    	        intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				    		}
				    		else {
               		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
			    		}
			    		else {
	               		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}

		        		if (intent != null) {
			            	startActivity(intent);
			        	}
			    	}
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_TRACK_INFO: {
			    	if (playlist != null) {
				    	AudioItem item = playlist.getItem(position);
				    	if (item != null) {
				    		item.getType().isLiveStream();
				    		// The item is stored before showDialog, because onPrepareDialog reads
				    		// it to start the fetch.
				    		currentAudioItem = item;
				    		showDialog(DIALOG_GET_TRACK_INFO);
			    		}
			        }
		            handled = true;
			    	break;
			    }

			    // When the cache service is bound, it is called directly; otherwise it is started
			    // with a download intent. This action sets autoplay to true, whereas the queue
			    // action below uses false.
			    case Radio94838.MENU_GROUP_CACHE: {
			        if (playlist != null) {
			        	AudioItem item = playlist.getItem(position);
			            if (item != null) {
			            	if (item.isCacheable()) {
				            	if (!item.getType().isLiveStream()) {
						    		if (audioCacheService != null) {
										audioCacheService.downloadItem(item.getUri(), false, true);
						    		}
				    			    else {
						                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						                intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
						                intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
				    			    	startService(intent);
				    			    }
				            	}
			            	}
			            }
			        }
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_CACHE_AND_QUEUE: {
			        if (playlist != null) {
			        	AudioItem item = playlist.getItem(position);
			            if (item != null) {
			            	if (item.isCacheable()) {
				            	if (!item.getType().isLiveStream()) {
						    		if (audioCacheService != null) {
										audioCacheService.downloadItem(item.getUri(), false, false);
						    		}
				    			    else {
						                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						                intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
						                intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
				    			    	startService(intent);
				    			    }
				            	}
			            	}
			            }
			        }
		            handled = true;
			    	break;
			    }
			    
			    case Radio94838.MENU_GROUP_CACHE_CANCEL: {
			        if (playlist != null) {
				    	if (audioCacheService != null) {
				        	AudioItem item = playlist.getItem(position);
				            if (item != null) {
				        		audioCacheService.cancelDownload(item.getUri());
				            }
				    	}
			        }
		            handled = true;
			    	break;
			    }
			    
			    case Radio94838.MENU_GROUP_CACHE_AND_PLAY: {
			    	playTrack(position);
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_PLAY: {
			    	playTrack(position);
		            handled = true;
			    	break;
			    }
			    // Pause and stop act only when the row is the current track of the service's own
			    // playlist; other rows are ignored.
			    case Radio94838.MENU_GROUP_PAUSE: {
			    	if (audioService != null && playlist != null) {
			        	Playlist servicePlaylist = audioService.getPlaylist();
						boolean sameList = playlist.isSamePlaylist(servicePlaylist);
			        	boolean sameItem = false;
						if (sameList) {
							sameItem = playlist.isCurrentIndex(position);
						}
						if (sameItem) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
		    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
		            handled = true;
			    	break;
			    }
			    case Radio94838.MENU_GROUP_STOP: {
			    	if (this.audioService != null && playlist != null) {
			        	Playlist servicePlaylist = audioService.getPlaylist();
						boolean sameList = playlist.isSamePlaylist(servicePlaylist);
			        	boolean sameItem = false;
						if (sameList) {
							sameItem = playlist.isCurrentIndex(position);
						}
						if (sameItem) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
		    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
		            handled = true;
			    	break;
			    }
			    // Resets the row's cached byte count to 0. For the current track, the service
			    // position is reset first, and the list is redrawn only when a record was changed.
			    case Radio94838.MENU_GROUP_CACHE_REMOVE: {
			    	if (this.audioService != null && playlist != null) {
				    	boolean refreshList = false;
			        	Playlist servicePlaylist = audioService.getPlaylist();
						boolean sameList = playlist.isSamePlaylist(servicePlaylist);
			        	boolean sameItem = false;
						if (sameList) {
							sameItem = playlist.isCurrentIndex(position);
						}
						if (sameItem) {
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.resetPosition();
					    	if (audioCacheService != null) {
			        			audioCacheService.setBytes(playlist.getUri(position), 0);
					    	}
				    		refreshList = true;
						}
						else if (audioCacheService != null) {
		        			audioCacheService.setBytes(playlist.getUri(position), 0);
				    		refreshList = true;
						}
				    	if (refreshList) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
				    	}
					}
		            handled = true;
			    	break;
			    }
			    // When bound, the cache service deletes the item directly; otherwise a delete
			    // intent starts it.
			    case Radio94838.MENU_GROUP_CACHE_DELETE: {
			        if (playlist != null) {
			        	AudioItem item = playlist.getItem(position);
			            if (item != null) {
					    	if (audioCacheService != null) {
				        		audioCacheService.deleteItem(item.getUri());
					    	}
					    	else {
				                Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				                intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
		    			    	startService(intent);
					    	}
			            }
			        }
		            handled = true;
			    	break;
			    }
			}
			
			if (!handled) {
				handled = super.onContextItemSelected(menuItem);
			}
        }
        else {
        	handled = super.onContextItemSelected(menuItem);
        }
		
		return handled;
	}

	/**
	 * Managed dialogs are created once per id and prepared before each show. Cancelling the
	 * progress dialog stops the fetch and removes the dialog, so the next request builds a fresh
	 * one. The details dialog's view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both ways of closing it clear showingTrackInfo.
	 */
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_GET_TRACK_INFO: {
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
            	    	currentAudioItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
                	}
				}
			});
            return progressDialog;
        }
        case DIALOG_ABOUT: {
            return DialogFactory.create(this);
        }
        case DIALOG_TRACK_INFO: {
    	    LayoutInflater inflater = LayoutInflater.from(Radio94838.this);
    	    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    	    
            AlertDialog trackInfoDialog = new AlertDialog.Builder(Radio94838.this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
            		showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
            		showingTrackInfo = false;
				}
			})
            .create();
            return trackInfoDialog;
        }
        }
        
        return super.onCreateDialog(id);
    }
	
	private View trackInfoView;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_ABOUT = 0;
	
    /**
     * DIALOG_GET_TRACK_INFO starts a fetch here, so each showDialog after a removeDialog starts a
     * new one. DIALOG_TRACK_INFO copies the stored fields into the view, hiding a section's
     * heading, ruler and text when its value is empty.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
        switch (id) {
        case DIALOG_ABOUT: {
        	break;
        }
        case DIALOG_TRACK_INFO: {
        	if (!showingTrackInfo) {
        		break;
        	}
        	if (trackInfoView == null) {
        		break;
        	}
    		TextView textView;
    		
    		textView = (TextView) trackInfoView.findViewById(R.id.title_text);
   			if (textView != null) {
   				// An empty title falls back to the "no title" string rather than hiding the row.
   				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
   					textView.setText(trackInfoTitle);
				}
   				else {
   					textView.setText(getString(R.string.track_has_no_title));
   				}
   			}
    		
    		View heading = trackInfoView.findViewById(R.id.artist_heading);
    		View ruler = trackInfoView.findViewById(R.id.artist_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
   			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
   				if (heading != null) {
   					heading.setVisibility(View.VISIBLE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.VISIBLE);
   				}
   				if (textView != null) {
   					textView.setText(trackInfoArtist);
   					textView.setVisibility(View.VISIBLE);
				}
   			}
   			else {
   				if (heading != null) {
   					heading.setVisibility(View.GONE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.GONE);
   				}
   				if (textView != null) {
   					textView.setVisibility(View.GONE);
   				}
   			}
    		
    		heading = trackInfoView.findViewById(R.id.album_heading);
    		ruler = trackInfoView.findViewById(R.id.album_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
   			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
   				if (heading != null) {
   					heading.setVisibility(View.VISIBLE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.VISIBLE);
   				}
   				if (textView != null) {
   					textView.setText(trackInfoAlbum);
   					textView.setVisibility(View.VISIBLE);
				}
   			}
   			else {
   				if (heading != null) {
   					heading.setVisibility(View.GONE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.GONE);
   				}
   				if (textView != null) {
   					textView.setVisibility(View.GONE);
   				}
   			}
    		
    		heading = trackInfoView.findViewById(R.id.year_heading);
    		ruler = trackInfoView.findViewById(R.id.year_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
   			if (trackInfoYear != null && trackInfoYear.length() > 0) {
   				if (heading != null) {
   					heading.setVisibility(View.VISIBLE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.VISIBLE);
   				}
   				if (textView != null) {
   					textView.setText(trackInfoYear);
   					textView.setVisibility(View.VISIBLE);
				}
   			}
   			else {
   				if (heading != null) {
   					heading.setVisibility(View.GONE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.GONE);
   				}
   				if (textView != null) {
   					textView.setVisibility(View.GONE);
   				}
   			}
    		
   		    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
   		    ruler = trackInfoView.findViewById(R.id.shoutcast_line);
   		    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
   			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
   				if (heading != null) {
   					heading.setVisibility(View.VISIBLE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.VISIBLE);
   				}
   				if (textView != null) {
   					textView.setText(trackInfoShoutcast);
   					textView.setVisibility(View.VISIBLE);
				}
   			}
   			else {
   				if (heading != null) {
   					heading.setVisibility(View.GONE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.GONE);
   				}
   				if (textView != null) {
   					textView.setVisibility(View.GONE);
   				}
   			}
    		
    		heading = trackInfoView.findViewById(R.id.description_heading);
    		ruler = trackInfoView.findViewById(R.id.description_line);
    		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
   			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
   				if (heading != null) {
   					heading.setVisibility(View.VISIBLE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.VISIBLE);
   				}
   				if (textView != null) {
   					textView.setText(trackInfoDescription);
   					textView.setVisibility(View.VISIBLE);
                    // The scroll is posted because the view has not been laid out yet during
                    // prepare; an immediate scrollTo could be clamped to 0.
                    final View view = trackInfoView.findViewById(R.id.scrollview);
                    if (view != null) {
                        view.post(new Runnable() {
                            public void run() {
                                view.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
				}
   			}
   			else {
   				if (heading != null) {
   					heading.setVisibility(View.GONE);
   				}
   				if (ruler != null) {
   					ruler.setVisibility(View.GONE);
   				}
   				if (textView != null) {
   					textView.setVisibility(View.GONE);
   				}
   			}
        	break;
        }
        case DIALOG_GET_TRACK_INFO: {
			// Live streams get server metadata from a MetadataTask, assets are read through a file
			// descriptor, and other items are fetched remotely. Every path ends in one callback
			// that fills the fields and shows DIALOG_TRACK_INFO.
			final AudioItem item = currentAudioItem;
        	if (item != null) {
				if (item.getType().isLiveStream()) {
	        		currentAudioItem = item;
	        		MetadataListener metadataListener = new MetadataListener() {
	        			public void onMetadata(ShoutcastInfo metadata) {
	        		    	removeDialog(DIALOG_GET_TRACK_INFO);
	        		    	currentAudioItem = null;
	        		    	
	        		    	// ShoutcastInfo.empty() is compared by reference, so only that exact
	        		    	// object counts as "no metadata".
	        		    	if (metadata != null && metadata != ShoutcastInfo.empty()) {
	        		    		String lineSeparator = System.getProperty("line.separator");

	    		    			String streamTitle = metadata.getSongTitle();
    							// The stream's song follows the station title after a blank line,
    							// as in "Station", separator, separator, "Song".
    							if (streamTitle.length() > 0) {
    								trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + streamTitle;
    						}
    							else {
    								trackInfoTitle = item.getTitle();
        						}

    							StringBuffer shoutcastText = new StringBuffer();
    							String onlineStatus;
        		    			int onlineStatusCode = metadata.getStatus();
        		    			// Any non-zero status code is shown as online.
        		    			if (onlineStatusCode != 0) {
            		    			onlineStatus = getString(R.string.metadata_status_online);
        						}
    							else {
        							onlineStatus = getString(R.string.metadata_status_offline);
        						}
    							shoutcastText.append(onlineStatus);
    							shoutcastText.append(lineSeparator);
    							// Each line comes from a format string filled with the counts from
    							// the metadata, joined by the platform line separator.
    							String currentListeners = getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
    							shoutcastText.append(currentListeners);
    							shoutcastText.append(lineSeparator);
    							String peakListeners = getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
    							shoutcastText.append(peakListeners);
    							shoutcastText.append(lineSeparator);
    							String maxListeners = getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
    							shoutcastText.append(maxListeners);

    							shoutcastText.append(lineSeparator);
    							String bitRate = getString(R.string.metadata_bitrate, metadata.getBitrate());
    							shoutcastText.append(bitRate);
    			    		    trackInfoShoutcast = shoutcastText.toString();
	        		    	}
	        		    	else {
	    						trackInfoTitle = item.getTitle();
    		    				trackInfoShoutcast = "";
	        		    	}
		    				trackInfoArtist = "";
		    				trackInfoAlbum = "";
		    				trackInfoYear = "";
		    				
							// The description always comes from the playlist item, since neither
							// fetch path provides one.
							String description = item.getDescription();
							trackInfoDescription = description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
	        	        	trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
	        			}
	        		};
	        		MetadataTask metadataTask = new MetadataTask(metadataListener);
                	trackInfoTask = metadataTask;
					metadataTask.execute(item.getUri());
				}
				else {
	        		currentAudioItem = item;
	        		TrackInfoListener trackInfoListener = new TrackInfoListener() {
	        			public void onTrackInfo(TrackInfo trackInfo) {
	        		    	removeDialog(DIALOG_GET_TRACK_INFO);
	        		    	currentAudioItem = null;

	        		    	trackInfoTitle = item.getTitle();
	        		    	if (trackInfo != null) {
	        		    		trackInfoArtist = trackInfo.getArtist();
	        		    		trackInfoAlbum = trackInfo.getAlbum();
								String year = trackInfo.getYear();
	        		    		trackInfoYear = year;
	        		    	}
	        		    	else {
	        		    		trackInfoArtist = "";
	        		    		trackInfoAlbum = "";
	        		    		trackInfoYear = "";
	        		    	}
	        		    	trackInfoShoutcast = "";
							String description = item.getDescription();
							trackInfoDescription = description;
							trackInfoScrollY = 0;

	        		    	showingTrackInfo = true;
	        	        	trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
	        			}
	        		};
					// Asset paths are made relative to the playlist folder; for example, "x.mp3"
					// in folder "F" opens "F/x.mp3". The built-in folder is used when there is no
					// playlist.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
	                	trackInfoTask = assetInfoTask;
					    try {
					    	String uri = item.getUri();
					    	String folder = playlist != null ? playlist.getFolder() : "Radio94838/radio_playlist_464585_378700_94838";
					    	if (folder != null && !"".equals(folder)) {
					    		uri = folder + "/" + uri;
					    	}

							AssetFileDescriptor parcelFD = getAssets().openFd(uri);
				    		assetInfoTask.execute(parcelFD);
					     } catch (IOException e) {
	        		         e.printStackTrace();
	        		         trackInfoTask = null;
	        		         
	        		         currentAudioItem = null;
	        				 if (handler != null) {
	        					 handler.post(new Runnable() {
	                					 public void run() {
	                		    	         removeDialog(DIALOG_GET_TRACK_INFO);
	                		    	         currentAudioItem = null;
	                		    	     	 trackInfoTask = null;

	                	    		    	 trackInfoTitle = item.getTitle();
	                	    		    	 trackInfoArtist = "";
	                	    		    	 trackInfoAlbum = "";
	                	    		    	 trackInfoYear = "";
	                	    		    	 trackInfoShoutcast = "";
	                		    	         String description = item.getDescription();
	                		    	     	 trackInfoDescription = description;
                		    	         	 trackInfoScrollY = 0;

	                	    		    	 showingTrackInfo = true;
	                	    		    	 showDialog(DIALOG_TRACK_INFO);
	                					 }
	        						});
	        				 }
	                	}
					}
					else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
	                	trackInfoTask = remoteTrackInfoTask;
	                	remoteTrackInfoTask.execute(item.getUri());
					}
		        }
        	}
        	else {
            	// With no item to fetch, the progress dialog is removed in a posted step and an
            	// error toast is shown.
            	if (handler != null) {
	        		handler.post(new Runnable() {
        				public void run() {
        					removeDialog(DIALOG_GET_TRACK_INFO);
        					Toast.makeText(Radio94838.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        				}
        			});
            	}
        	}
        	break;
        }
        }
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    ////////////////////////////////////////////////
    
    private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
    }
    
	/**
	 * Hands a row to SetRingtoneService as a ringtone, notification or alarm sound. External
	 * storage must be mounted, live streams are refused, and the ringtone type also needs
	 * telephony. The service's reply broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
	    		AudioItem item = null;
				boolean valid = false;
				if (playlist.isValidIndex(position)) {
					valid = true;
				}
				if (valid) {
	        		item = playlist.getItem(position);
	        	}
	        	if (item != null) {
		        	if (item.getType().isLiveStream()) {
	            		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		        	}
		        	else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        	}
	        		else {
		    	        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
				    	String folder = playlist.getFolder();
		                intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", folder);
		                intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String s;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		s = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		s = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		s = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return s;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.selrinex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                }
                else if ("com.selrinex.SetRingtoneService.ERROR".equals(action)) {
                }
            }
    }

    /**
     * While the service is active, the share text uses its now-playing text plus the current
     * item's URI when that is shareable, even if the service plays another playlist. Otherwise
     * this playlist's current row is described, and an empty result falls back to the app name.
     * Example: "Song A" with a shareable URI gives the "listening to" text for "Song A", a space,
     * then the URI.
     */
    private Intent buildShareIntent() {
		String description = "";
		if (audioService != null && audioService.isActive()) {
			String metaDescription = audioService.getNowPlayingText();
			// The "no track" placeholder is treated as if there were no text.
			if (metaDescription != null && metaDescription.length() > 0 && !metaDescription.equals(getString(R.string.no_track))) {
	    		description = getString(R.string.listening_to, metaDescription);
			}
    		AudioItem audioItem = audioService.getCurrentItem();
    		if (audioItem != null && audioItem.hasShareableUri()) {
				if (description.length() > 0) {
    				description += " ";
    			}
    			description += audioItem.getUri();
   			}
        }
		else if (playlist != null) {
			int currentIndex = playlist.getCurrentIndex();
			if (currentIndex != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				description = buildTrackDescription(audioItem);
			}
		}
		
		if (description.length() == 0) {
			String themeName = ThemeHelper.getAppName(this, themeColor);
			description = getString(R.string.listening_to, themeName);
		}
    	
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
    	return intent;
    }
    
    /**
     * Builds "title (artist, album, year)", leaving out empty parts. Example: title "T", artist
     * "A", no album, year "1999" gives "T (A, 1999)", followed by the URI if shareable. Without a
     * title, only the URI is used. The result is always wrapped in the "listening to" format.
     */
    private String buildTrackDescription(AudioItem audioItem) {
    	String description = "";
		if (audioItem != null) {
			String metaDescription = audioItem.getTitle();
			if (metaDescription != null && metaDescription.length() > 0) {
    			String artist = audioItem.getArtist();
    			String album = audioItem.getAlbum();
    			String year = audioItem.getYear();
    			boolean hasArtist = (artist != null && artist.length() > 0);
    			boolean hasAlbum = (album != null && album.length() > 0);
    			boolean hasYear = (year != null && year.length() > 0);
    			boolean hasAlbumInfo = false;
    			if (hasArtist || hasAlbum || hasYear) {
    				hasAlbumInfo = true;
    			}
    			if (hasAlbumInfo) {
    				metaDescription += " (";
    				if (hasArtist) {
    					metaDescription += artist;
    					if (hasAlbum) {
        					metaDescription += ", " + album;
    					}
    					if (hasYear) {
        					metaDescription += ", " + year;
    					}
    				}
    				else if (hasAlbum) {
    					 metaDescription += album;
    					if (hasYear) {
        					metaDescription += ", " + year;
    					}
    				}
    				else if (hasYear) {
    					metaDescription += year;
    				}
        			metaDescription += ")";
    			}
				description = metaDescription;
	    		if (audioItem.hasShareableUri()) {
	    			if (description.length() > 0) {
	    				description += " ";
	    			}
	    			description += audioItem.getUri();
				}
    		}
			else {
    			String uri = audioItem.getUri();
    			if (uri != null && uri.length() > 0) {
    	    		description = audioItem.getUri();
    			}
			}
    	}
    	return getString(R.string.listening_to, description);
    }

	/**
	 * refreshPending records a spinner request made before the menu item existed; refreshNeeded
	 * decides whether the refresh item is shown at all.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
    private boolean playlistExpandable;
	private int listOffset;

    /**
     * play sends the playlist's current index, or 0 when there is none. prev and next go to the
     * service when it plays this playlist, and otherwise only move this playlist's cursor and
     * redraw. The shuffle box toggles the mode, and the repeat box cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF using the stored value.
     */
    public void onClick(View v) {
        if (v != null) {
        	int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
                	startService(intent);
                }
             }
            else if (id == R.id.pause) {
            	if (audioService != null) {
        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            	}
            }
            else if (id == R.id.stop) {
            	if (audioService != null) {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
	                if (playlist != null) {
	                	playlist.previous();
	                	BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	                	if (baseAdapter != null) {
	                		baseAdapter.notifyDataSetChanged();
	                	}
	                }
	                else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
	                if (playlist != null) {
	                	playlist.advance(AdvanceMode.MANUAL);
	                	BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	                	if (baseAdapter != null) {
	                		baseAdapter.notifyDataSetChanged();
	                	}
	                }
	                else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
            		String toast = getString(R.string.audio_shuffle_is_on);
                    setPlaybackMode(ShuffleMode.SHUFFLE, toast);
                }
                else {
            		String toast = getString(R.string.audio_shuffle_is_off);
                    setPlaybackMode(ShuffleMode.SEQUENTIAL, toast);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode currentMode =  RepeatMode.OFF;
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
                if (preferences != null) {
                	currentMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
                }
                switch (currentMode) {
                	case OFF: {
                		String toast = getString(R.string.repeating_current_song);
                    	setRepeatMode(RepeatMode.ONE_TRACK, toast);
                    	break;
                	}
                	case ONE_TRACK: {
                		String toast = getString(R.string.repeating_all_songs);
                    	setRepeatMode(RepeatMode.ALL_TRACKS, toast);
                    	break;
                	}
                	case ALL_TRACKS: {
                		String toast = getString(R.string.repeat_is_off);
                    	setRepeatMode(RepeatMode.OFF, toast);
                    	break;
                	}
                	default:
                		break;
                }
            }
        }
    }
    
    /////////////////////////////////////
    
    private MenuItem refreshItem;
    
    /**
     * Before the menu exists, the request is kept in refreshPending and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    	refreshPending = false;
		}
		else {
	    	refreshPending = true;
		}
    }

    private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
    	refreshPending = false;
    }

    /////////////////////////////////////
    
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time label between visible and invisible. It is started when playback
     * pauses, and every stop is followed by making the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
        	if (timeText != null) {
                if (blinkVisible) {
                	timeText.setVisibility(View.VISIBLE);
                }
                else {
                	timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
        	}
        }
    });
    /**
     * Shows the service position and reposts itself every 1000 ms while the service is playing, so
     * the loop ends on its own once playback stops. A position of -1 is shown as "0:00", and the
     * seek bar then receives -1. It posts through the seek bar when present, otherwise through the
     * time label.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
            	if (progressBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                    	progressBar.setProgress(progress);
                    	String position = TimeFormatter.format(progress);
                    	setTimeText(position);
                    }
                    else {
                    	progressBar.setProgress(progress);
                    	String position = "0:00";
                    	setTimeText(position);
                    }
                	if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
            	}
            	else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                    	String position = TimeFormatter.format(progress);
                    	setTimeText(position);
                    }
                    else {
                    	String position = "0:00";
                    	setTimeText(position);
                    }
                	if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
            	}
            }
        }
    };

    /**
     * Acts only when the service plays this screen's playlist. The title is set only when
     * titleText is null, and a playing service restarts the one-second updater after removing any
     * queued run so only one loop runs.
     */
    private void updateNowPlaying() {
    	if (audioService != null && isPlaylistActive()) {
	    	boolean playing = audioService.isActive();
	           if (playing) {
	               if (titleText == null) {
	            	   setTrackTitle(audioService.getNowPlayingText());
	                }
	                int position = audioService.getPosition();
	                if (position != -1) {
	                	String positionText = TimeFormatter.format(position);
	                	setTimeText(positionText);
	                }
	                else {
	                	String positionText = "0:00";
	                	setTimeText(positionText);
	                }
	                boolean seeking = audioService.isPlaying();
	                if (seeking && timeText != null) {
	                	timeText.removeCallbacks(progressUpdater);
	                	timeText.postDelayed(progressUpdater, 1000);
	                }
	        	}
	        	else {
                	String positionText = "0:00";
                	setTimeText(positionText);
	        	}
	           // Passes the playing flag, so the pause button shows only while playing.
	           boolean visible = false;
	           visible = audioService.isPlaying();
	           updatePlayButtons(visible);
    	}
    }
    
    /**
     * Asks the manager to read the saved JSON playlist no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selrinex.Radio94838.PlaylistManager.action.LOAD", null, this, Radio94838_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94838_playlist.json");
        intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE request, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selrinex.Radio94838.PlaylistManager.action.SAVE", null, this, Radio94838_PlaylistManager.class);
        intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio94838_playlist.json");
        Radio94838_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    //////////////////////////////////////////
    
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast object is reused so a new message replaces the text still showing.
     */
    private Toast toast = null;
    
    /**
     * When the service connects, the now-playing view is refreshed and a paused state restarts the
     * blinker. An empty service receives this playlist. A matching one is adopted, so screen,
     * adapter and service share one object. The first-launch start follows the same rule as
     * setupList.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()) {
            	PlaybackState playerState = audioService.getState();
            	if (playerState == PlaybackState.Paused) {
                	if (blinker != null) {
                		blinker.start();
                	}
            	}
            }
            
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	            	audioService.setPlaylist(playlist);
	                audioService.syncPlaylist();
                	audioService.setAutoPlay(false);
            	}
            	else if (playlist.matches(servicePlaylist)) {
            		playlist = servicePlaylist;
	            	audioService.syncPlaylist();
                	audioService.setAutoPlay(false);

	            	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	            	if (adapter != null) {
		            	adapter.setPlaylist(servicePlaylist);
	            	}
            	}
    			// Like setupList, the first-launch play leaves a service busy with this playlist alone.
    			if (firstLaunch) {
    				if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
    				}
                    firstLaunch = false;
    			}
            }
            
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Shared preference file that holds the repeat and shuffle modes.
     */
    private static final String PREFERENCES_KEY = "com.selrinex.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /////////////////////////////////////
   
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareProviderEnabled = false;
	private SetRingtoneReceiver setRingtoneReceiver;

    //////////////////////////
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
        	audioCacheService.requestItem("Radio94838_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    
    private boolean cacheBound;
    
    ////////////////////////
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
                	String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
                    int playerType = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                    PlaybackState playerState = PlaybackState.valueOf(stateString);
                	switch (playerState) {
                	case Preparing:
                        if (audioService != null) {
                        	setTrackTitle(audioService.getNowPlayingText());
                        }
                    	updatePlayButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                        	timeText.setVisibility(View.VISIBLE);
                        }
                    	if (progressBar != null) {
	                    	progressBar.setProgress(0);
	                    }
                    	setTimeText("0:00");
                		break;
                	case Paused:
                    	updatePlayButtons(false);
	                    if (blinker != null) {
	                        blinker.start();
	                    }
						break;
                	case Playing:
                		updateNowPlaying();
                    	updatePlayButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                        	timeText.setVisibility(View.VISIBLE);
                        }
                		break;
                	case Stopped:
                    	if (progressBar == null) {
                    		progressBar = (SeekBar) findViewById(R.id.seekbar);
                    	}
                    	if (progressBar != null) {
	                    	progressBar.setProgress(0);
	                    }
                    	setTimeText("0:00");

                    	updatePlayButtons(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                        	timeText.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is blanked unless it already shows the
                        // "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	    setTrackTitle("");
                        }
						break;
                	default:
                		break;
                	}
                	BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                	if (baseAdapter != null) {
                		baseAdapter.notifyDataSetChanged();
                	}
                }
                else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
                	String position;
                	if (progressBar == null) {
                		progressBar = (SeekBar) findViewById(R.id.seekbar);
                	}
                	if (progressBar != null) {
                		// The seek bar is looked up again if onStop cleared it; without one only
                		// the time label is updated.
                		int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    	progressBar.setProgress(progress);
                    	position = TimeFormatter.format(progress);
                    	setTimeText(position);
                	}
                	else {
                		int progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
                    	position = TimeFormatter.format(progress);
                    	setTimeText(position);
                	}
                }
                else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". When the service has stopped and the title
                    // shows something else, the new text is dropped and the title is blanked.
                    if (status == null || status.length() == 0) {
                    	status = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            	status = "";
                            	
                            }
                        }
                    }
            	    setTrackTitle(status);
                }
                else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.selrinex.broadcast.ERROR".equals(action)) {
                	// A missing error message leaves the title unchanged.
                	String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
                	if (error != null) {
	                	setTrackTitle(error);
                	}
                }
            }
        }
	}
	private AudioServiceReceiver audioServiceReceiver;

    //////////////////////////
    
    private void showToast(String s) {
        // Empty or null messages are ignored.
        if (s != null && s.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast == null) {
	            return;
	        }
	        toast.setText(s);
	        toast.show();
	    }
    }

    private void setTimeText(String positionText) {
    	if (timeText == null) {
    		timeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeText != null) {
        	timeText.setText(positionText);
    	}
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String s) {
    	statusText = s;
    	
    	if (titleText == null) {
    		titleText = (TextView) findViewById(R.id.track_title);
    	}
    	if (titleText != null) {
        	titleText.setText(s);
    	}
    }

    private boolean blinkVisible = false;

	/**
	 * The pause button shows only when playback is on and the service plays this playlist; in
	 * every other case the play button shows.
	 */
	private void updatePlayButtons(boolean visible) {
        boolean paused = false;
        if (visible && isPlaylistActive()) {
        	paused = true;
        }
    	if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
    	}
        if (playButton != null) {
        	 if (paused) {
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
        	 if (paused) {
                 pauseButton.setVisibility(View.VISIBLE);
        	 }
        	 else {
                 pauseButton.setVisibility(View.GONE);
        	 }
        }
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy; most callers check it for null because
	 * it is missing until the first bind completes.
	 */
	private AudioService audioService;
    private AudioCacheService audioCacheService;
}
