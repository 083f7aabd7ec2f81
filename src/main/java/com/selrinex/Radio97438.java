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

public class Radio97438 extends SherlockListActivity implements View.OnClickListener {

	private static final int CREDITS_DIALOG = 0;
	private static final int TRACKINFO_DIALOG = 2;
	private static final int TRACKINFO_PROGRESS_DIALOG = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the UI layout
		setContentView(R.layout.audio_list);
		
	    // Set up the library UI
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControlsStub != null) {
	    	// Set up the stub's layout, we want to use the "radio_controls" layout
	    	musicControlsStub.setLayoutResource(R.layout.radio_controls);
	    	musicControlsStub.setInflatedId(View.NO_ID);

	    	// Inflate the layout
	    	View musicControlsContainer = musicControlsStub.inflate();
	    	
	    	if (musicControlsContainer == null) {
	    		// If for some reason inflate() returned null, just make the stub invisible
	    		musicControlsStub.setVisibility(View.GONE);
	    	} else {
	    		// Restyle the text color for the radio
	    		TextView textView = 
	    			(TextView)musicControlsContainer.findViewById(R.id.track_title);
	    		
	    		if (textView != null) {
	    			try {
	    				textView.setTextColor(ColorParser.parse("#bebebe"));
	    			} catch (IllegalArgumentException e) {}
	    		}
	    	}
	    }
		
		// Set up the Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		// Set up the Play button callback so it gets called when the button is clicked
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Set up the Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		// Set up the Pause button callback so it gets called when the button is clicked
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Set up the Stop button
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		
		// Set up the Stop button callback so it gets called when the button is clicked
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
	    
	    // Theme the ActionBar
		if (themeResId == -1) {
			themeResId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Add our background image
			ThemeHelper.setupActionBar(actionBar, false, 
				actionBarSession.resolve(this, "list"));
			
			// Customize the theme of the ActionBar and ActionBar items
			ThemeHelper.applyTheme(this, actionBar, themeResId);
		}
		
		// Get the list view
		ListView listView = getListView();
		
		// Tell the context menu where to get its menu from
		registerForContextMenu(listView);
		
		boolean startedTrackInfo = false;
		
		// Restore the previous instance's state if possible
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info lookup that was in flight, or a dialog that was showing, both count as
			// started. That forces a max age of 0 below.
			startedTrackInfo = pendingItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// initialLoad is true only on a fresh start, not on recreation. setupList and
		// onServiceConnected both check it to start track 0 once, and whichever runs first clears
		// it.
		initialLoad = savedInstanceState == null;
		
		// Get the playlist, if possible (from the Playlist Manager)
		if (!Radio97438_PlaylistManager.isLoadingOrExpanding(this)) {
			// Get the expandability status
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97438_track_types, R.array.Radio97438_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load in the background, using a max allowable age that depends upon
				// whether track info is being shown or fetched
				long maxAgeMillis =
					!showingTrackInfo	&& // If we weren't already showing track info
					!startedTrackInfo	? // AND we're not trying to start showing track info
					86400000L :       // Then set max age to 24 hours (in millisecs)
					0L;               // Otherwise use 0
				// 86400000 ms = 24 h × 60 min × 60 s × 1000 ms. The playlist comes back through a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not here.
				loadPlaylist(maxAgeMillis);
			} else {
				// Build the fixed playlist right away
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97438/radio_playlist_464585_378700_97438")
					.setResources(this, R.array.Radio97438_track_files, 
						R.array.Radio97438_track_titles,
						R.array.Radio97438_track_descriptions, 
						R.array.Radio97438_track_types)
	           		.setLoadMode(Playlist.LoadMode.AUTOMATIC)
	           		.setShuffleMode(getShuffleMode())
	           		.setRepeatMode(Playlist.RepeatMode.OFF)
	           		.setOwner(getClass().getName())
					.build();
			
				// Set the playlist to the list adapter
				setupList(listView);
			}
		} else {
			// On recreation both flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				// Get the expandability status
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio97438_track_types, R.array.Radio97438_track_files);
			}
			
			// If the options menu does not exist yet, showRefreshProgress only records the request
			// and onCreateOptionsMenu starts the spinner later.
			if (Radio97438_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Allow media controls to affect the media stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
	    ActivityHelper.init(this);
	    
	    // Find out the display's current rotation
	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		// Restyle the ActionBar
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeResId);
		
		// Cache the current play mode
		playerType = PodcastPreferences.getPlayMode(this);
		
		// bindRequested stops a second bindService between the request and onServiceConnected.
		// Both flags are cleared in onStop so the next onStart binds again.
		if (!serviceBound && !bindRequested) {
			// Request that the service be bound w/ its ServiceConnection so we can communicate
			// directly with the service
			bindRequested = true;
			Intent audioIntent = new Intent("com.selrinex.audio.action.START", 
				null, this, AudioService.class);
			
			// The same player type value is sent with the Play button intent in onClick.
			audioIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}
		
		// Register the Audio Service Broadcast receiver if needed
		if (audioReceiver == null) {
			// Receivers are registered here and unregistered in onStop. The null checks keep each
			// one registered at most once per start.
			IntentFilter intentFilter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selrinex.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		// Register the Set Ringtone Broadcast receiver if needed
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selrinex.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Register the Playlist Manager Broadcast receiver if needed
		if (playlistReceiver == null) {
			IntentFilter intentFilter = 
				new IntentFilter("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selrinex.Radio97438.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Update the playback UI
		updatePlaybackUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are reloaded on restart. EXPANDED triggers a new expansion,
		// SAVED loads the file with a 24 h max age, and any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
	
			// Get the playlist status
			PlaylistStatus status = Radio97438_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours in milliseconds
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list state restored from the bundle is applied once, then dropped so a later resume
		// does not jump back to it.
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

		// Save state
		saveListPosition();
		
		// configChanging is set in onRetainNonConfigurationInstance and cleared on every pause.
		configChanging = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Skips saving while the manager is already saving or expanding. The expansion request
		// itself asks for a save afterwards (SAVE_AFTER_EXPANDING).
		if (playlistExpandable && 
			// Make sure we're not already saving/expanding
			!Radio97438_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinds only after onServiceConnected has run. Clearing both flags lets onStart request
		// a new binding.
		if (serviceBound) {
			unbindService(playerConnection);
			
			// Allow the service to be rebound later
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the Audio Service Broadcast receiver
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		// Unregister the Set Ringtone Broadcast receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		// Unregister the Playlist Manager Broadcast receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Both start again after the next start: the blinking from onServiceConnected while still
		// paused, progressRunnable from updatePlaybackUi while playing.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressRunnable);
		}
		
		// Reset the player UI widget references
		titleView = null;
		// Dropping the cached views makes setTrackTitle and resetSeekBar look them up again from
		// the current layout.
		seekBar = null;
		
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
		
		// Cancels any track info lookup and drops the item it was for, so a finished lookup has no
		// pending item to report on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;
		
		if (albumArtView != null) {
			// Clear the album art drawable
			ImageView imageView = albumArtView;
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);

			albumArtView = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle savedInstanceState) { 
	    super.onSaveInstanceState(savedInstanceState); 

	    // Save the list position
	    ListView listView = getListView();
	    
	    listState = listView.onSaveInstanceState();
	    savedInstanceState.putParcelable("listState", listState);
	    
	    // Save track info
	    if (pendingItem != null) {
	    	// The key is written only while a lookup is in flight; otherwise onCreate reads null
	    	// and restarts nothing.
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	    }
	    
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll position is captured only while the dialog is up. Otherwise the key is absent
	    // and onCreate falls back to 0.
	    if (showingTrackInfo && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(
	    		R.id.scrollview);
	    	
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
	    
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", 
	    	startProgressWhenReady);
	    
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    savedInstanceState.putString("StatusText", statusText);
	} 
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); 
	    
	    // Restore the list position
	    listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Builds an empty playlist with the station's id and gives it to the Playlist Manager. The
	 * manager then fills it from the resource arrays and saves it to Radio97438_playlist.json. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.selrinex.Radio97438.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio97438_PlaylistManager.class);
			
		Playlist playlist = new Playlist.PlaylistBuilder(this)
			.setFolder("Radio97438/radio_playlist_464585_378700_97438")
			.setLoadMode(Playlist.LoadMode.AUTOMATIC)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();

		// Without a playlist to expand, the list is still set up with whatever playlist the
		// activity already has, possibly null.
		if (playlist != null) {
			// Initialize the Playlist Manager's playlist so it can be expanded
			Radio97438_PlaylistManager.setLoadedPlaylist(playlist);
			
			// Expand it
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio97438_track_files);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio97438_track_titles);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio97438_track_descriptions);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio97438_track_types);
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97438_playlist.json");
			expandIntent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, 
				Toast.LENGTH_LONG).show();
			
			// Make sure the list view gets set up with a playlist, even if not expandable
			setupList(getListView());
		}
	}
	
	/**
	 * Reuses an existing adapter by swapping its playlist, so the list keeps its view state. Then
	 * the saved scroll position is restored, and on the first load track 0 may be started.
	 */
	private void setupList(ListView listView) {
		if (listView != null) {
			// Load the list adapter with the playlist, or update the list
			// if it already has the list adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, 
					R.layout.audio_list_row_radio97438));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the list view's position (from Preferences)
			SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
			if (prefs != null) {
				// These values are written by saveListPosition. Both default to 0, which means the
				// top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Needs the service to be bound already. If it is not, onServiceConnected does the
			// initial start instead.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// && binds tighter than ||, so this reads "stopped, or paused on some other
				// playlist". Track 0 starts when the service is stopped, or when it is paused on a
				// different playlist. A paused session of this same playlist is left alone.
				if (audioService.isStopped()
					||
					audioService.isPaused() &&
					!isCurrentPlaylist) {
					// Play the first song in the list
					playTrackAt(0);  
				}
				
				initialLoad = false;
			}
		}
	}
	
	/**
	 * position is a playlist index. The adapter must already be set, because the item is read
	 * through it.
	 */
	private void playTrackAt(int position) {
		// Set the playlist's current track index
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			// The playlist is handed to the service and synced before the play intent is sent, so
			// TRACK_INDEX refers to this playlist.
			audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), 
				null, this, audioService.getClass());
            
			// Start playing the track
			audioIntent.putExtra("com.selrinex.extra.TRACK_INDEX", position);
			startService(audioIntent);
			
			// Reset the title view reference so it
			// gets properly set by updatePlaybackUi()
			titleView = null;
			
			// Communicate directly with the service so we can set its playlist
			if (!serviceBound) {
				// Request that the service be bound w/ its ServiceConnection so we can communicate
				// directly with the service
				bindRequested = true;
				// Binds with the play intent when the service is not bound yet. The UI is
				// refreshed from onServiceConnected once the binding completes.
				bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// Update the playback UI
				updatePlaybackUi();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset maps a list row to a playlist index. It starts at 0, so the index equals the
		// row. Negative indexes are ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrackAt(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and to the local playlist, then stores its enum name under
	 * REPEAT_MODE so Playlist.RepeatMode.valueOf can read it back. Empty or null toastText shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Stores the enum name under PLAYLIST_MODE in the same preferences file as the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		
		// The service's playlist can be a different object from the local one, so shuffle is set
		// on both.
		Playlist currentPlaylist = 
			audioService != null ? 
			audioService.getPlaylist() : null;
			
		if (currentPlaylist != null) {
			currentPlaylist.setShuffleMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Returns the saved shuffle mode; the playlist and service fallbacks apply only while mode is
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE);
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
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
		return Playlist.RepeatMode.valueOf(
			getSharedPreferences("com.selrinex.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Stores the scroll position under listIndex and listTop in this activity's private
	 * preferences; setupList reads them back.
	 */
	private void saveListPosition() {
	    ListView listView = getListView();
		// This local shadows the listOffset field; it holds the first visible row, not the
		// row-to-index offset.
		int listOffset = listView.getFirstVisiblePosition();
		
		int listTopPx = 0;
		View topView = listView.getChildAt(0);
		if (topView != null) {
			// getTop is negative when the top row is partly scrolled off. For example, -20
			// restores the row 20 px above the list edge.
			listTopPx = topView.getTop();
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Save the list position
				prefsEditor.putInt("listIndex", listOffset);
				prefsEditor.putInt("listTop", listTopPx);
				
				// Player state and current track are written only when a playlist exists. Earlier
				// values stay in the preferences otherwise.
				if (playlist != null) {
					// Save the player state  
					prefsEditor.putString("playerState", 
						playlist.getPlayerState().name());
					
					// Save the current track index
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the list options menu
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// With shareMenuVisible false the Share item is removed before the default menu is added.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider =
					(ShareActionProvider)shareItem.getActionProvider();

				if (shareProvider != null) {
					// Set the name of the share history file
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					// Set the share intent
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
	    // Inflate the default options menu
	    inflater.inflate(R.menu.default_options_menu, menu);
	    
	    // refreshItem is kept only while a Refresh action is wanted. startProgressWhenReady
	    // replays a spinner request made before the menu existed.
	    if (needRefreshAction) {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (startProgressWhenReady) {
	    		showRefreshProgress();
	    	}
	    } else {
	    	refreshItem = null;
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
		boolean consumed = false;
		
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop the player
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(audioIntent);
			}
			consumed = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			consumed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			consumed = true;
			break;
		// The shuffle cases leave consumed false, so the item is still passed on to ThemeHelper
		// and super.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as consumed only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			
			Toast.makeText(this, R.string.no_current_track, 
				Toast.LENGTH_LONG).show();

			consumed = true;
			break;
		}
		
		return consumed || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo contextMenuInfo =
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		// Each context menu entry uses its group id for the action and its item id for the list
		// row. onContextItemSelected decodes both.
		int index = contextMenuInfo.position + listOffset;
		
		// Entries are added only for a valid playlist index. For any other index the menu gets no
		// header and no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
			// Set the context menu's header to the name of the track
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
                // Add the View Track Info menu
                menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
            // Ringtone is offered only on devices with a phone radio. setAsSound checks the same
            // thing again.
            if (ringtoneEnabled && hasTelephony()) {
                // Add the Set Ringtone menu
				menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationSoundEnabled) {
                // Add the Set Notification Sound menu
				menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmSoundEnabled) {
                // Add the Set Alarm Sound menu
				menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareContextEnabled) {
                // Add the Share Track menu
				menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id carries the list row, not a menu resource id; -1 marks an entry that is not
		// a row entry.
		int position = item.getItemId();

		// If the menu's item index has not been stored as the item's ID, invoke the
		// default handler
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Get the playlist index
		int index = listOffset + position;
		
		// Handle group items
		switch (item.getGroupId()) {
        // Set as Ringtone
		case 1:
			// Each action is checked against its enable flag again, not just when the menu is
			// built.
			if (ringtoneEnabled) {
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;
        // Set as Notification Sound
		case 2:
			if (notificationSoundEnabled) {
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
        // Set as Alarm Sound
		case 3:
			if (alarmSoundEnabled) {
				setAsSound(index, RingtoneManager.TYPE_ALARM);
			}
			break;
		// Share Track
		case 4:
			if (shareContextEnabled) {
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String trackTitle = describeTrack(audioItem);
						
						String shareMessage = (trackTitle.length() == 0 ?
							getString(R.string.listening_to,
							ThemeHelper.getAppName(this, themeResId)) :
							trackTitle);

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
        // View Track Info
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.getType().isLiveStream();
					
					// pendingItem must be set before showDialog, because onPrepareDialog reads it
					// to start the lookup.
					pendingItem = audioItem;
					
					// Bring up progress dialog, then load the track info in
					// onPrepareDialog()
					showDialog(TRACKINFO_PROGRESS_DIALOG);
				}
			}
			break;
		// Download and play
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
					// With the cache service bound, the call goes to it directly and the break
					// skips the intent. Otherwise the same request goes to AudioCacheService as a
					// start intent.
					if (cacheService != null) {
						cacheService.downloadItem(audioItem.getUri(), false, true);
						break;
					}
	                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), 
						AudioCacheService.class);
	    			intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
		        	intent.putExtra("com.selrinex.extra.AUTOPLAY", true);
		            startService(intent);
				}
			}
            break;
		// Download without playing
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadItem(audioItem.getUri(), false, false);
						break;
					}
	                Intent intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), 
						AudioCacheService.class);
	    			intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
		        	intent.putExtra("com.selrinex.extra.AUTOPLAY", false);
		            startService(intent);
				}
			}
            break;
		case 13:
			// Cancelling a download works only through a bound cache service; there is no intent
			// fallback.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
		// Play Track
		case 14:
			playTrackAt(index);
			break;
		// Play Track
		case 15:
			playTrackAt(index);
			break;
		// Pause and stop (cases 16 and 17) act only when the service holds this playlist and the
		// row is its current track. Otherwise they are ignored.
		case 16:
			// Pause (if it is the current track)
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				playlist.isCurrentIndex(index)) {
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
	            startService(new Intent(audioService.getPauseAction(), 
	    			null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop (if it is the current track)
			if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				playlist.isCurrentIndex(index)) {
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
	            startService(new Intent(audioService.getStopAction(), 
	    			null, this, audioService.getClass()));
			}
			break;
		// Resets the item's saved playback position to 0 and stops playback first if it is the
		// current track. The list is redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
					playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					
					// Stop playing the track
		            audioService.resetPosition();
            		
            		if (cacheService != null) {
                		cacheService.setBytes(playlist.getUri(index), 0);
            		}
					
					changed = true;
				} else if (cacheService != null) {
            		cacheService.setBytes(playlist.getUri(index), 0);
					changed = true;
				} else {
					changed = false;
				}
				
				if (changed) {
					// Get the list adapter and update the list  
					BaseAdapter adapter = 
						(BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete Cached Track
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.getUri());
						break;
					}
		            Intent intent = new Intent("com.selrinex.AudioCache.action.DELETE", 
						null, getApplicationContext(), 
						AudioCacheService.class);
					intent.putExtra("com.selrinex.extra.FROM_URI", audioItem.getUri());
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
			
	    // Every handled group returns true, even when its checks made it do nothing.
	    return true;
	}
	
	@Override
 	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case CREDITS_DIALOG:
			dialog = DialogFactory.create(this);
			break;
		// The view is inflated each time the dialog is created, and onPrepareDialog fills it
		// before every show. OK and cancel clear showingTrackInfo so the dialog is not restored
		// after rotation.
		case TRACKINFO_DIALOG:
			// Inflate the main dialog layout
			trackInfoView = 
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
			break;
        case TRACKINFO_PROGRESS_DIALOG:
           	ProgressDialog progressDialog = new ProgressDialog(this);
           	dialog = progressDialog;
           	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	
        	// Cancelling the dialog cancels the running track info task
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel acts only while a lookup task exists. It discards the dialog so the
					// next show creates it from scratch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
				
						pendingItem = null;
						
						// Close the progress dialog
						removeDialog(TRACKINFO_PROGRESS_DIALOG);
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
		 
		 if (id == TRACKINFO_DIALOG) {
			// Show track info
			if (showingTrackInfo && trackInfoView != null) {
				// Each section is shown only when its field is non-empty. Otherwise its heading,
				// divider line and text are all set to GONE.
				TextView text;
				View view;
				
				// Set the title's text
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Set the artist's text
				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Set the album's text
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Set the year's text
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Set the Shoutcast metadata text
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				// Set the description text
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// Once the layout actually gets built, scroll the dialog
						// to its previous position
						final ScrollView scrollView = 
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; a scrollTo before the
							// content has its height has nothing to scroll. trackInfoScrollY is 0
							// for a fresh lookup.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}  else if (id == TRACKINFO_PROGRESS_DIALOG) { 
			// If we have a pending item to get track info for
			final AudioItem item = pendingItem;
			// A null pendingItem means there is nothing to look up. The dialog is removed through
			// uiHandler rather than while it is still being prepared.
			if (item != null) {
				// If the current item is a live stream
				if (item.getType().isLiveStream()) {  
					// Live streams get their info from Shoutcast metadata; every other item gets
					// artist, album and year from a TrackInfo lookup.
					pendingItem = item;
					
					// Get the track info from the Shoutcast metadata
					MetadataTask.MetadataListener shoutcastListener = 
						new MetadataTask.MetadataListener() {
						@Override
						public void onMetadata(ShoutcastInfo shoutcastInfo) {
							removeDialog(TRACKINFO_PROGRESS_DIALOG);
			
							// Clear the pending item
							pendingItem = null;
			
							// empty() is compared by reference, so only that exact instance counts
							// as no metadata.
							if (shoutcastInfo != null &&
								shoutcastInfo != ShoutcastInfo.empty()) {
								// Get the system's line separator
								String lineSep = System.getProperty("line.separator");
								
								// With metadata the title becomes the item title, a blank line,
								// then the song, e.g. "Station\n\nSong".
								if (shoutcastInfo.getSongTitle().length() > 0) {
									trackInfoTitle =
										item.getTitle() + lineSep +
										lineSep + shoutcastInfo.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}
								
								// A status of 0 shows offline and any other value shows online.
								// The listener and bitrate lines follow, each ended by the line
								// separator except the last.
								trackInfoShoutcast = 
									((shoutcastInfo.getStatus() != 0 ? 
									getString(R.string.metadata_status_online) :
									getString(R.string.metadata_status_offline)) + lineSep) +
									getString(R.string.metadata_current_listeners, 
									Integer.valueOf(shoutcastInfo.getCurrentListeners()),
									Integer.valueOf(shoutcastInfo.getUniqueListeners())) + lineSep +
									getString(R.string.metadata_peak_listeners,
									Integer.valueOf(shoutcastInfo.getPeakListeners())) + lineSep  +
									getString(R.string.metadata_max_listeners,
									Integer.valueOf(shoutcastInfo.getMaxListeners())) + lineSep  +
									getString(R.string.metadata_bitrate,
									Integer.valueOf(shoutcastInfo.getBitrate()));
							} else {
								// No metadata, use the library's track info
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							
							// Streams never have artist, album or year, so those sections stay
							// hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							
							// Clear the track info task
							trackInfoTask = null;
							
							// Show the Track Info dialog box
							showDialog(TRACKINFO_DIALOG);
						}
					};
					// The task is stored so cancelling the progress dialog, or destroying the
					// activity, can cancel it.
					MetadataTask metadataTask = new MetadataTask(shoutcastListener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[] { item.getUri() });
				} else { 
					pendingItem = item;
					
					// Create the listener for asset and remote tracks
					TrackInfoListener trackInfoListener = 
						new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(TRACKINFO_PROGRESS_DIALOG);
							
							// Clear the pending item
							pendingItem = null;
							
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
							
							// Clear the track info task
							trackInfoTask = null;
							
							// Show the Track Info dialog box
							showDialog(TRACKINFO_DIALOG);
						}
					};
					
					if (item.isAsset()) {	 
						AssetInfoTask assetInfoTask = 
							// Create an asset info task
							new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						
						try {
							// Execute the asset info task
							String fileName = item.getUri();
							
							// Assets live under the playlist's audio folder when it has one. For
							// example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves the uri unchanged.
							String assetDir = playlist != null ? playlist.getFolder()
								: "Radio97438/radio_playlist_464585_378700_97438";
							if (assetDir != null && !"".equals(assetDir)) {
								fileName = assetDir + "/" + fileName;
							}
							
				            // openFd throws for a missing asset, or one stored compressed in the
				            // package. The catch still shows a dialog with just the title and
				            // description.
				            final AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingItem = null;
							
							// The fallback is posted rather than run here, so the progress dialog
							// is removed outside onPrepareDialog.
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TRACKINFO_PROGRESS_DIALOG);
							
										// Clear the pending item
										pendingItem = null;
										
										// Clear the track info task
										trackInfoTask = null;
										
										// Set the Track Info title, artist, album, 
										// year, description, and scroll position			
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										
										// Show the Track Info dialog box
										showDialog(TRACKINFO_DIALOG);
									}
								});
							}
						}
					} else {
						// Any item that is not an asset is looked up remotely by its URI.
						RemoteTrackInfoTask remoteTrackInfoTask = 
							// Create a remote track info task
							new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTrackInfoTask;
						
						// Execute the remote track info task
						remoteTrackInfoTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// This only posts when a handler exists; uiHandler is final and set at
				// construction.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACKINFO_PROGRESS_DIALOG);
					
							Toast.makeText(Radio97438.this, R.string.unable_to_get_track_info, 
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Without a TelephonyManager the device counts as having telephony. Only PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		
		// Check to see if the phone supports telephony service
		TelephonyManager telephonyMgr =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyMgr != null) {
			int phoneType = telephonyMgr.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		
		return hasTelephony;
	}
	
	/**
	 * Set a track as a ringtone, notification sound, or alarm sound
	 *
	 * @param index - item to set
	 * @param ringtoneType - RingtoneManager type,
	 *   e.g. RingtoneManager.TYPE_RINGTONE
	 */
	private void setAsSound(int index, int ringtoneType) {
        // Setting a sound needs mounted external storage. Otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(
    		Environment.getExternalStorageState())) {
        	if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(index)) {
	    			item = playlist.getItem(index);
	        	}
		
	        	if (item != null) {
					// Live streams cannot become a sound, and a ringtone is refused on devices
					// without telephony.
					if (item.getType().isLiveStream()) {	
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Don't allow setting as ringtone on non-telephony devices
						Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the audio folder and the type. Its
						// outcome comes back as RINGTONE_SET or ERROR broadcasts.
						Intent ringtoneIntent =
						new Intent(this, SetRingtoneService.class);
						
						ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneIntent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        			Toast.LENGTH_LONG).show();
	        	}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist,
        			Toast.LENGTH_LONG).show();
        	}
        } else {
        	Toast.makeText(this, 
        		getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Get a readable string for a ringtone type
	 *
	 * @param ringtoneType - the type of ringtone, e.g. 
	 *   RingtoneManager.TYPE_RINGTONE
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		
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
			// Only the three RingtoneManager types used here are accepted; any other value throws.
			throw new IllegalArgumentException(
				"Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	/**
	 * Uses the service's now playing text plus the current item's public URI while the service is
	 * active. Otherwise it describes the playlist's current track, and with neither it falls back
	 * to the station name.
	 */
	private Intent createShareIntent() {
		String trackTitle = "";
		
		AudioService service = audioService;
		if (service != null && service.isActive()) {
			// The no_track placeholder is not shared as a title.
			String titleText = service.getNowPlayingText();
			if (titleText != null &&
				titleText.length() > 0 &&
				!titleText.equals(getString(R.string.no_track))) {
				trackTitle = getString(R.string.listening_to, titleText);
			}
			
			AudioItem currentItem = 
				service.getCurrentItem();
			if (currentItem != null) {
				// Only public URIs are appended, separated from the title by one space.
				if (currentItem.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					
					trackTitle += currentItem.getUri();
				}
			}
		} else if (playlist != null &&
			playlist.getCurrentIndex() != -1) {
			// Describe the playlist's current track
			trackTitle = describeTrack(
				playlist.getCurrentItem());
		}
		
		String shareMessage = (trackTitle.length() == 0 ?
			getString(R.string.listening_to,
			ThemeHelper.getAppName(this, themeResId)) :
			trackTitle);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		
		return intent;
	}
	
	/**
	 * Create a string describing the given track
	 *
	 * @return the "listening to" text for the track
	 */
	private String describeTrack(AudioItem item) {
		// Example: title "Song", album "A", artist "B", year "1965" gives "Song (A, B, 1965)",
		// then " " and the URI when it is public. The result is always wrapped in listening_to, so
		// a null item still returns that string.
		String trackTitle = "";
		if (item != null) {
			// Get the track title
			trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum =
					album != null && album.length() > 0; 
				boolean hasArtist =
					artist != null && artist.length() > 0;
				boolean hasYear =
					year != null && year.length() > 0; 
					
				// Missing parts are skipped without empty commas; artist and year alone give "Song
				// (B, 1965)".
				if (hasAlbum || hasArtist || hasYear) {
					// Add the additional artist and album information
					trackTitle += " (";
					
					if (hasAlbum) {
						trackTitle += album;
						
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasArtist) {
						trackTitle += artist;
						
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					
					trackTitle += ")";
				}
				
				// Add the track's URI
				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					
					trackTitle += item.getUri();
				}
			} else {
				// Without a title the URI alone is used, or an empty string if there is none.
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					trackTitle = item.getUri();
				} else {
					trackTitle = "";
				}
			}
		}
		
		return getString(R.string.listening_to, trackTitle);
	}

    @Override
    public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play re-sends the playlist and starts its current index, or 0 when there is no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
		            Intent audioIntent = new Intent(audioService.getPlayAction(), 
		    			null, this, audioService.getClass());
		            
					// Start playing the track
					audioIntent.putExtra("com.selrinex.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
		            audioIntent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
		            
		            startService(audioIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause playing the track
		            Intent audioIntent = new Intent(audioService.getPauseAction(), 
		    			null, this, audioService.getClass());
		            startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop playing the track
		            Intent audioIntent = new Intent(audioService.getStopAction(), 
		    			null, this, audioService.getClass());
		            startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, it moves to the previous or next track.
				// Otherwise only the local playlist's cursor moves and the list is redrawn.
				if (isPlaylistActive()) {
					// Go backward
	                Intent audioIntent = new Intent(audioService.getPreviousAction(), 
		    			null, this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.previous();
					
					// Update the list adapter  
					BaseAdapter adapter = 
						(BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					// Go forward
	                Intent audioIntent = new Intent(audioService.getNextAction(), 
		    			null, this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					
					// Update the list adapter  
					BaseAdapter adapter = 
						(BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Set shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Set repeat mode
				Playlist.RepeatMode mode = getRepeatMode();
                
				switch (mode) {
				case OFF:
   					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
   						getString(R.string.repeating_current_song));
   					break;
   				case ONE_TRACK:
   					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
   						getString(R.string.repeating_all_songs));
   					break;
   				case ALL_TRACKS:
   					setRepeatMode(Playlist.RepeatMode.OFF, 
   						getString(R.string.repeat_is_off));
   					break;
   				default:
   					break;
   				}
			}
		}
    }
    
    /**
     * Before the options menu exists there is no refreshItem, so the request is remembered for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
    	if (refreshItem != null) {
			// Show the progress spinner on the refresh item
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			startProgressWhenReady = false;
    	} else {
    		// Signal for the option menu to start the progress spinner when it is ready
			startProgressWhenReady = true;
    	}
    }
    
    /**
     * Also cancels a spinner request still waiting for the menu.
     */
    private void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
    }
	 
	/**
	 * Update the Playback UI with the current state of the Audio Service
	 */
	private void updatePlaybackUi() {
		// Does nothing unless the service is bound and holds this playlist.
		if (audioService != null && isPlaylistActive()) {
			// Update the playback state info
			if (audioService.isActive()) {
				// A null titleView, as left by playTrackAt or onStop, means the title is refreshed
				// from the service.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				// If we currently have a valid position  
				int position = audioService.getPosition();
				// -1 means the service has no valid position, shown as 0:00.
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				
				// Starts the 1000 ms refresh loop in progressRunnable, which keeps rescheduling
				// itself while playback continues. An earlier loop is removed first.
				if (audioService.isPlaying() && currentTimeView != null) {
					// Update the time again in 1000 ms
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The file name must match the one used by savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Send the loading request to the Playlist Manager service
		Intent loadIntent = new Intent("com.selrinex.Radio97438.PlaylistManager.action.LOAD",
				null, this, Radio97438_PlaylistManager.class);
		
		loadIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97438_playlist.json");
		loadIntent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		// Send the saving request to the Playlist Manager service
		Intent saveIntent = new Intent("com.selrinex.Radio97438.PlaylistManager.action.SAVE",
				null, this, Radio97438_PlaylistManager.class);
		
		// The playlist is handed over through setLoadedPlaylist before the save request starts.
		saveIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97438_playlist.json");
		
    	// Pass the playlist to the manager
		Radio97438_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Update the Play/Pause buttons to the correct state
	 */
	private void updatePlayButtons(boolean playing) {
		// Pause shows only when the service is playing this playlist; in every other case Play
		// shows.
		if (playing && isPlaylistActive()) {
			// Show Pause / Hide Play button
			
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Hide Pause / Show Play button
			
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show the given message as an Android Toast
	 *
	 * @param message a message to be shown as an Android Toast
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the shown one instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", 
					Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Find, update, and/or cache the Player UI's time TextView
	 *
	 * @param time a string displaying the time in minutes and seconds
	 *   (i.e. 'm:ss')
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = 
				(TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Find, update, and/or cache the Player UI's title TextView item
	 *
	 * @param title the new title to set into the TextView
	 */
	private void setTrackTitle(String title) {
		// Save the last status text
		statusText = title;
		
		if (titleView == null) {
			titleView = 
				(TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * Whether the cached file for the given URI exists on disk
	 */
	private boolean isCachedFileOnDisk(String uri) {
		// False when no cache service is bound, or for a null or empty URI.
		return cacheService != null && uri != null && uri.length() > 0 &&
			new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Carry the service's current track and state over to the given playlist,
	 * then hand the playlist to the Audio Service
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		// Hands newPlaylist to the Audio Service and carries over the service's current track and
		// player state where it can. If the service has no playlist yet, the new one is handed
		// over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.resetSeed();
				if (!currentPlaylist.isEqualTo(playlist)) {
					// The service holds a different playlist (not just another copy of this one),
					// so nothing is handed over and the service keeps playing its own list.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item the
					// service is actually playing. Otherwise the current item is looked up in the
					// new playlist, first by item and then by URI, and -1 means not found.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					// An index of -1 or one past the end of the new playlist leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The player state is copied even when both playlists are equal and no index
				// search was done.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Stop blinking the time text and leave it visible
	 */
	private void stopBlinking() {
		// Leaves the time visible even if the timer stopped on an invisible blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Start blinking the time text
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Reset the seek position and timer text
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setTimeText("0:00");
	}

	/**
	 * This class receives the Audio Service broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the intent action
			String action = intent.getAction();

			// Only handle the action if this playlist is playing
			if (isPlaylistActive()) {
				// If the state changed
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					// Get the state from the extras
					String state =
							intent.getStringExtra("com.selrinex.extra.STATE");
					// The STATE extra must name a PlaybackState constant; the valueOf below throws
					// for any other value, including null.
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

					// Process the state
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Show the status text
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						stopBlinking();

						// Reset the seek position and timer text
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Stopped:
						// Reset the seek position and timer text
						resetSeekBar();

						updatePlayButtons(false);

						stopBlinking();

						// Clear the status text unless it says 'no track'
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							// A stop clears the title, but a no_track message stays.
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						
						updatePlayButtons(true);

						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);

						// If we are paused, flash the timer text
						startBlinking();
						break;
					default:
						break;
					}
					
					// Get the list adapter and update the list  
					BaseAdapter adapter = 
						(BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					// Get the play time from the extras
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						int seekPosition =
								intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);

						// Set the current seek position
						seekBar.setProgress(seekPosition);

						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition =
								intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);

						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Get the new text
					String text =
							intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. While stopped, a new text is blanked unless
					// the title already shows no_track.
					if (text != null && text.length() != 0) {
						// If the service is stopped but the current status is not 'no track'  
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Set the status text to blank
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}

					// Show the text
					setTrackTitle(text);
				} else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selrinex.broadcast.ERROR".equals(action)) {
					String errorMessage =
							intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");

					// Display the audio service's error message (if present)
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * This class receives the 'Ringtone Set' broadcast notification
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
	 * This class receives the Playlist Manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if ("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// This is computed before the playlist field is replaced, so it compares the
	        	// service against the old playlist. A service with no playlist at all also counts
	        	// as loaded.
	        	boolean trackAlreadyLoaded =
	        		audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = 
	        		Radio97438_PlaylistManager.getLoadedPlaylist();
	        	if (loadedPlaylist != null) {
	        		Radio97438.this.playlist = loadedPlaylist;
        			
	        		// A loaded playlist takes the repeat mode stored by setRepeatMode and its
	        		// shuffle mode from getShuffleMode, not from the saved file.
	        		Radio97438.this.playlist.setRepeatMode(repeatMode);
	        		Radio97438.this.playlist.setShuffleMode(shuffleMode);
	        		
	        		// Send the playlist to the Audio Service
	        		syncPlaylistToService(Radio97438.this.playlist);
	        			
	        		// Reload the playlist for the UI
	        		setupList(getListView());
	        			
	        		// Resave the playlist
	        		savePlaylist();
	        			
	        		// Hands the new object to the service even when syncPlaylistToService returned
	        		// early, as long as the old playlist matched.
	        		if (trackAlreadyLoaded) {
        				audioService.setPlaylist(Radio97438.this.playlist);
        				audioService.syncPlaylist();
        			}
		            
					// Update the playback UI
					updatePlaybackUi();
        						
				    // If the playlist is playing but paused, blink the time text
			    	if (audioService != null && isPlaylistActive() &&
			    		audioService.getState() == 
			    			AudioService.PlaybackState.Paused) {
			    		startBlinking();
			    	}
		        }
			} else if ("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays. The
				// expansion saves the file afterwards.
				expandPlaylist();
			} else if ("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean trackAlreadyLoaded =
		    		audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist updatedPlaylist = 
	        		Radio97438_PlaylistManager.getLoadedPlaylist();
	        	if (updatedPlaylist != null) {
	        		Radio97438.this.playlist = updatedPlaylist;
        			
	        		Radio97438.this.playlist.setRepeatMode(repeatMode);
	        		Radio97438.this.playlist.setShuffleMode(shuffleMode);
	        		
	        		// Send the playlist to the Audio Service
	        		syncPlaylistToService(Radio97438.this.playlist);
	        			
	        		// Reload the playlist for the UI
	        		setupList(getListView());
	        			
	        		if (trackAlreadyLoaded) {	    			
        				audioService.setPlaylist(Radio97438.this.playlist);
        				audioService.syncPlaylist();
	        		}
	        	}
				
				// The spinner is cleared even when the manager returned no playlist, so a failed
				// expansion cannot leave it spinning.
				hideRefreshProgress();
	        } else if ("com.selrinex.Radio97438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.selrinex.Radio97438.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String status =
	            	intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
	            
	            if (status != null) {
	            	// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
	            	// other string. Only ERROR_EXPANDING changes the UI.
	            	PlaylistStatus encodedStatus = PlaylistStatus.valueOf(status);
	            	switch (encodedStatus) {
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
	 * This class receives the Audio Cache Service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97438 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * This task brings the cache states of the playlist's items in line with
	 * the files on disk and the Audio Service's playback state
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * activity must be set before execute. doInBackground reads the activity's fields from a
		 * worker thread.
		 */
		Radio97438 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the
					// comparison item.
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// Uncache items whose file is no longer usable
								if (cacheItem.isComplete() && !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
									// The cached flag is dropped when caching is off or the file
									// is gone from disk.
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.getState();
								// Queued items are downloaded only with auto-download on, and only
								// if cacheable and not live. This alone does not mark a change.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.getType().isLiveStream()) {
										activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrent)) {
									// A PLAYING or STREAMING state left on an item that is not
									// current goes back to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Mirror the service's state on the current item
							if (playlistActive && isCurrent) {
								// The current item takes the service's state: STREAMING or PLAYING
								// while playing, PAUSED when paused, unchanged otherwise.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only stale cached flags are cleared.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).isComplete()
									&& !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
								activity.cacheService.setSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a task that was not cancelled and reported a change.
			if (!isCancelled() && changed) {
				// Get the list adapter and update the list  
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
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
	 * Each tick flips the time view between visible and invisible; blinkOn changes only while the
	 * view exists.
	 */
	private BlinkTimer blinkTimer =
		new BlinkTimer(
			// Flash the timer to make it 'blink'	
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						// Make time display flash
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
					
						// Toggle the state before the next event
						blinkOn = !blinkOn;
					}
				}
			});
			
	/**
	 * Refreshes seek bar and time once, then posts itself again after 1000 ms while the service
	 * keeps playing.
	 */
	private Runnable progressRunnable =
		new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int seekPosition = 
							// Get the seek position
							audioService.getPosition();
						if (seekPosition != -1) {
							// Set the current seek position
							seekBar.setProgress(seekPosition);
							
							setTimeText(TimeFormatter.format(seekPosition));
						} else {
							// A -1 position is passed to the seek bar, which clamps it to 0, and
							// the time shows 0:00.
							seekBar.setProgress(seekPosition);
						
							setTimeText("0:00");
						}
						
						// If we are still playing, update again in 1000 ms
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					} else {
						int seekPosition = 
							// Get the seek position
							audioService.getPosition();
						if (seekPosition != -1) {
							setTimeText(TimeFormatter.format(seekPosition));
						} else {
							setTimeText("0:00");
						}
						
						// If we are still playing, update again in 1000 ms
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressRunnable, 1000L);
						}
					}
				}
			}
		};

		private static boolean isFirstLaunch = true;
		/**
		 * Static, so every instance of this activity shares one resolver.
		 */
		private static ThemeHelper.ThemeResolver actionBarSession = new ThemeHelper.ThemeResolver();
		
		private PlaylistManagerReceiver playlistReceiver;
		private CacheSyncTask syncTask;
		
		private View trackInfoView;
		
		// Save the Scroll Y so the dialog can scroll back to the correct position once
		// it has been rebuilt 
		int trackInfoScrollY;
		
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
	
		/**
		 * The item whose info is being fetched. It is saved as GettingTrackInfo so a rotation
		 * restarts the lookup.
		 */
		AudioItem pendingItem;
		
		TrackInfoTask trackInfoTask;
		
		// Whether or not the dialog is active (used to restore the previously active
		// dialog during a configuration change) 
		boolean showingTrackInfo;
		
		// True the first time the activity is loaded
		private boolean initialLoad;
		private boolean configChanging;
		private Parcelable listState;
		private MenuItem refreshItem;
		/**
		 * True while a spinner was requested before the options menu existed.
		 */
		private boolean startProgressWhenReady;
		// True if Refresh menu item should be visible (see onCreateOptionsMenu)
		private boolean needRefreshAction;
		private boolean playlistExpandable;
		
		// The list position offset added to list positions to get playlist indexes
		private int listOffset;
	
		private Playlist playlist;
		private CacheLoadTask cacheLoader;
		
		private SeekBar seekBar;
		private TextView currentTimeView;
		private TextView titleView;
		private ImageView albumArtView;
	
		private ImageButton playButton;
		private ImageButton pauseButton;
		private ImageButton stopButton;
		
		// The last status text
		private String statusText;
		
		// Audio Service
		private AudioService audioService;
		private AudioServiceReceiver audioReceiver;
		
		// Cache Service
		private boolean cacheBound;
		private AudioCacheService cacheService;
		
		// Ringtone Service
		private SetRingtoneReceiver ringtoneReceiver;
	
		// Set the theme ID
		int themeResId = -1;
	
		private PlayerType                playerType    = PlayerType.STREAM;
	
		private Toast                     toast         = null;
	
		/**
		 * serviceBound is set only in onServiceConnected; bindRequested is set when binding is
		 * requested.
		 */
		private boolean                   serviceBound  = false;
		private boolean                   bindRequested = false;
		
		private boolean ringtoneEnabled = false;
		private boolean notificationSoundEnabled = false;
		private boolean alarmSoundEnabled = false;
		
		private boolean shareContextEnabled = true;
		
		private boolean shareMenuVisible = false;
		
		// Blink time text
		private boolean blinkOn = false;
	
		/**
		 * Created with the activity on the main thread, so posted runnables run on the UI thread.
		 */
		private final Handler uiHandler = new Handler();
		
		// The device's display rotation
		private int                       displayRotation = 
			// The default is 'unknown'
			-1;
	
		// These callbacks get called when the service establishes or loses a connection 
		// with the AudioService.
		// onServiceConnected() gives us a pointer to the AudioService so our Activity can 
		// interact with it directly.
		private ServiceConnection playerConnection = new ServiceConnection() {			
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
		// The binder must be a ServiceBinder whose service is an AudioService; anything else
		// throws here.
		audioService = 
			(AudioService)((ServiceBinder)binder).getService();
		serviceBound = true;
		
		updatePlaybackUi();
		
	    // Start blinking the time text if the playlist is playing but paused
		if (audioService != null &&
			isPlaylistActive() &&
	    	audioService.getState() == 
	    		AudioService.PlaybackState.Paused) {
			startBlinking();
		}
				
		if (playlist != null && audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// If the service already holds a matching non-empty playlist, its object is adopted so
			// both sides share one state. With an empty or missing one, the local playlist is
			// handed to the service.
			if (currentPlaylist != null && currentPlaylist.size() != 0) {
				if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
							
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
					
					// Update the playlist adapter
					PlaylistAdapter playlistAdapter = 
						(PlaylistAdapter)getListAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}
			} else {
				// Give the playlist to the audio service
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setAutoPlay(false);
			}
			
			// Covers the case where setupList ran before the service connected and could not start
			// track 0.
			if (initialLoad) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isCurrentPlaylist) {
					// Play the first song in the list
					playTrackAt(0);
				}
				initialLoad = false;
			}
		}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection =
	new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		cacheService = 
			(AudioCacheService)((ServiceBinder)binder).getService();
		// The cache file is named per station.
		cacheBound = true;
		
		// Load the cache file
		cacheService.requestItem("Radio97438_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {  
		cacheBound = false;
		cacheLoader = null;
	}
	};
}
