/*
 * Shows a list of radio tracks and streams, and drives a bound playback service by sending it
 * command intents, while broadcasts from that service update the title, the elapsed time, the seek
 * bar and the play/pause buttons. The playlist is either built at once from resource arrays or,
 * when those arrays call for it, loaded or expanded by a separate playlist manager service. That
 * service replies by broadcast, and PlaylistManagerReceiver then installs the list, aligns it with
 * the playing service through syncPlaylist and shows it through populateList. onStart binds the
 * service and registers the receivers, and onStop undoes both. The audioService reference survives
 * a stop until onDestroy. pendingInitialSync decides, once per fresh launch, whether track 0 is
 * started automatically.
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

public class Radio97389 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Shared by every instance of the activity; onCreate asks it for the action bar title under
	 * the key "list".
	 */
	private static ThemeHelper.ThemeResolver sTitleResolver = new ThemeHelper.ThemeResolver();

	/**
	 * Item whose details are being fetched while the progress dialog is up. It is saved as
	 * "GettingTrackInfo", so a recreated activity still treats the fetch as in progress. It is
	 * cleared when a result arrives, on cancel, and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The trackInfo strings hold what the track info dialog shows. The fetch listeners fill them,
	 * onPrepareDialog reads them, and they are saved and restored across recreation. A null or
	 * empty value hides that row of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
	 * onPrepareDialog applies it again after layout. Each new fetch result resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Set when a fetch result is stored and cleared by the dialog's OK button or by cancel.
	 * onPrepareDialog fills the info dialog only while this is true.
	 */
	boolean showingTrackInfo;

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and the action bar, share text and
	 * options menu all use it.
	 */
	int themeId = -1;

	private Playlist playlist;
	/**
	 * Added to each adapter position to form a playlist index in clicks and context menus; at 0
	 * the position and the index are the same.
	 */
	private int playlistOffset;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRefreshTask cacheTask;
	private View trackInfoView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request for the refresh spinner made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it once the item is found. It is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True only for a launch without saved state. Whichever of populateList or onServiceConnected
	 * first has both a playlist and a bound service decides whether to start track 0, then clears
	 * the flag.
	 */
	private boolean pendingInitialSync;
	/**
	 * Chooses between building the list directly and going through the playlist manager. It also
	 * gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and re-applied in onCreate. It is compared with the no_track string to decide
	 * whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * One toast reused by showToast, so quick toggles replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;

	private static boolean sLoaded = true;

	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected, and bindPending is set just before
	 * bindService. Together they stop onStart from binding twice; onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Only cacheServiceConnection sets this. When it is null, the cache actions in the context
	 * menu fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheLoadTask cacheMonitor;

	private ImageView albumArtView;

	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Flipped by the blinker on each tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	/**
	 * These flags gate both the context menu entries and their handlers. With the defaults below,
	 * only the share entry of these four is added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring its action
	 * provider.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * List scroll state taken from the saved bundle by onRestoreInstanceState. onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Cached title view. Setting it to null makes the next refreshNowPlaying both look it up again
	 * and rewrite the title from the service's now-playing text. playTrack relies on this.
	 */
	private TextView trackTitleView;
	

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

    /**
     * Brings the given playlist in line with the one the service is playing
     * (current track and playback state), then hands it to the service.
     */
    private void syncPlaylist(final Radio97389 activity, final Playlist activityPlaylist) {
        if (activity != null && activity.audioService != null && activityPlaylist != null) {

            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Runs whenever the service holds a list, before it is decided whether the lists
                // differ.
                Playlist.resetSeed();

                // Compares the service's list with the activity's playlist field, not with the
                // argument; the index repair below runs only when they differ.
                if (!servicePlaylist.isEqualTo(activity.playlist)) { // sync with the service

                    // A service busy with an unrelated list keeps it; nothing is handed over, not
                    // even the playback state.
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return; // not the playlist the service is using
                    }

                    // The service list's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URI. For example, an item whose URI
                    // sits at index 4 of the new list, but as a different object, gives -1 from
                    // indexOf and 4 from indexOfUri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = activityPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                currentIndex = activityPlaylist.indexOfUri(current.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An unusable index, such as -1 when nothing is playing or nothing was found,
                    // leaves the new list's current index as it was.
                    if (activityPlaylist.isValidIndex(currentIndex)) {
                        activityPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied whenever the service has a list, including when the
                // lists were already equal.
                activityPlaylist.setPlaybackState(activity.audioService.getState());
            }

            // Also reached when the service had no list at all, in which case it simply adopts
            // this one.
            activity.audioService.setPlaylist(activityPlaylist);
            activity.audioService.syncPlaylist();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The controls layout is chosen at runtime. NO_ID lets the inflated root keep the id
			// it has in its own layout.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();

			// If the ViewStub did not inflate, hide it so it takes up no space.
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
			else {
  				// Stylize it if we were able to inflate it.
  				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
  				if (titleView != null) {
  					try {
                        // A colour that fails to parse leaves the layout's default text colour in
                        // place.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
  					}
  					catch (IllegalArgumentException e) {
  						// just use the default color
  					}
  				}
			}
		}
		
		// Each button is looked up only if not already cached, the same pattern updateControls
		// uses. Clicks go to onClick.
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


		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, sTitleResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// A long press on a row then builds its menu in onCreateContextMenu.
		registerForContextMenu(listView);

		boolean trackInfo = false;
		boolean getTrackInfo = false;

		if (savedInstanceState != null) {
			trackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// trackInfo ends up true if the info dialog was showing or a fetch was still pending;
			// it forces the saved playlist to be reloaded with a maximum age of 0.
			if (trackInfo || pendingTrackItem != null) {
				trackInfo = true;
			}
			if (pendingTrackItem != null) {
				getTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// A missing key gives 0, the top of the scroll view.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the previous title back before the service connects, so the header is not
				// empty during the bind.
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreation, for example after rotation, must never auto-start playback, so only a
		// bundle-less launch arms the first-sync check.
		pendingInitialSync = (savedInstanceState == null);
		// Unless the manager is already busy, the resource arrays decide the path: an expandable
		// list is loaded through the manager, and any other list is built here.
		if (!Radio97389_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio97389_track_types,
                                                        R.array.Radio97389_track_files);
			// The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
			// which the receiver registered in onStart handles.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless track info was being shown.
				long maxAge = (trackInfo || getTrackInfo) ? 0l : 24*60*60*1000l;
				// 24*60*60*1000 is 86,400,000 ms. The long suffix on the last factor makes the
				// multiplication finish in long arithmetic.
				requestPlaylistLoad(maxAge);
			}
			else {
				// The direct path takes the shuffle mode saved in preferences, fixes repeat to OFF
				// and sets the owner to this class's name, then shows the list at once.
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97389/radio_playlist_464585_378700_97389")
					.setResources(this,
                                    R.array.Radio97389_track_files,
                                    R.array.Radio97389_track_titles,
                                    R.array.Radio97389_track_descriptions,
                                    R.array.Radio97389_track_types)
					.setLoadMode(Playlist.LoadMode.AUTOMATIC)
					.setShuffleMode(getPlaybackOrder())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				populateList(listView);
			}
		}
		else { // the playlist manager is already loading or expanding the playlist
			// On a recreation the saved expandable flags are kept; only a fresh start while the
			// manager is busy computes them again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
                		R.array.Radio97389_track_types,
                		R.array.Radio97389_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Only an expansion shows the refresh spinner, because loading a saved list is
			// expected to be quick.
			if (Radio97389_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		// Keeps the display rotation from creation time in displayRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); 
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		// The play mode is read again on each start, so a changed preference takes effect after
		// returning to the screen.
		playbackSource = PodcastPreferences.getPlayMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The START action and player
		// type 3 go with the bind intent, and the connection callback below finishes the setup.
		if (!serviceBound && !bindPending) { 
			bindPending = true;
			Intent intent = new Intent("com.selrinex.audio.action.START", null, Radio97389.this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so each start/stop pair registers it exactly once.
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
			IntentFilter filter = new IntentFilter("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97389.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// On the first start audioService is still null and this does nothing. After a stop/start
		// cycle, the reference kept from the earlier binding is used until the new connection
		// replaces it.
		refreshNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, a list the manager has already expanded is requested again, and
		// a saved one is reloaded if it is at most a day old.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			
			switch(Radio97389_PlaylistManager.getStatus(this)) {
			case EXPANDED:
				expandPlaylist();
				break;
			case SAVED:
				requestPlaylistLoad(24*60*60*1000l);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list scroll state is applied here, after the adapter is in place, and then dropped
		// so a later resume does not reuse it.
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
		// Stores the list scroll position under listIndex/listTop; populateList reads it back.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
        if (audioService != null) {
        	
        }
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved to "Radio97389_playlist.json" unless the manager is already
		// saving or expanding it.
		if (playlistExpandable && !Radio97389_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		
		// Unbinding does not clear audioService; the reference is kept until onDestroy.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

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

		// The views are dropped so they are looked up fresh after the next start; the next
		// refreshNowPlaying therefore also rewrites the title.
		trackTitleView = null;
		seekBar = null;
		
		// refreshNowPlaying starts the updater again after the next onStart.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Also clears refreshPending, so a spinner request does not survive the stop.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
        AudioService ending = audioService;
  
		// A running info fetch is cancelled so its listener cannot show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		if (blinker != null) {
			blinker.stop();
		}
		
		audioService = null;
		// Clears the album art drawables before the view reference is dropped.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}


    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also kept in the field, so a resume without recreation can restore the same scroll
		// state.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Written only when a fetch is pending; otherwise onCreate reads null for this key.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	private void expandPlaylist() {
		// Asks the manager to expand the list from the resource arrays, save it as
		// "Radio97389_playlist.json" afterwards, and report back with a PLAYLIST_EXPANDED or ERROR
		// broadcast.
		Intent service = new Intent("com.selrinex.Radio97389.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97389_PlaylistManager.class);

		// The template carries only the folder, the modes and the owner; it is stored with the
		// manager before the service is started.
		Playlist current = new Playlist.PlaylistBuilder(this)
							.setFolder("Radio97389/radio_playlist_464585_378700_97389")
							.setLoadMode(Playlist.LoadMode.AUTOMATIC)
							.setShuffleMode(getPlaybackOrder())
							.setRepeatMode(Playlist.RepeatMode.OFF)
							.setOwner(this.getClass().getName())
							.build();
		// If no template can be built, the user is told, and the list is shown with whatever
		// playlist the activity already has.
		if (current != null) {
		    Radio97389_PlaylistManager.setCurrentPlaylist(current);
				
			service.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID",
									R.array.Radio97389_track_files);
			service.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
									R.array.Radio97389_track_titles);
			service.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									R.array.Radio97389_track_descriptions);
			service.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									R.array.Radio97389_track_types);
			service.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
									"Radio97389_playlist.json");
			service.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(service);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	private void populateList(ListView list) {
		if (list != null) {
			// The first call creates the adapter. Later calls only swap its playlist, so the list
			// keeps its adapter across reloads.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97389);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the position saved by savePosition; with nothing saved, both values are 0
			// and the list shows its first row at the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			
			if (pendingInitialSync) {
				// Until the service is bound, the flag stays set and onServiceConnected performs
				// the same check.
				if (playlist != null && audioService != null) {

					boolean listIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// Track 0 is started when the service is stopped, or when it is paused on a
					// different list. A paused service on this same list is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !listIsSame)) {
						playTrack(0);
					}
					pendingInitialSync = false;
				}
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The track is read from the adapter at the same index, so an adapter must already be
			// set; the index is used as both playlist index and adapter position.
			playlist.setCurrentIndex(index);
		}

		AudioItem track = (AudioItem) getListAdapter().getItem(index);
		if (track != null && audioService != null) {

			// The service takes this list with auto-play off, and the play intent names the exact
			// track in TRACK_INDEX.
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			Intent service = new Intent(audioService.getPlayAction(), null, Radio97389.this, audioService.getClass());
			service.putExtra("com.selrinex.extra.TRACK_INDEX", index);

			startService(service);

			// Forces the next refreshNowPlaying to rewrite the title for the new track.
			trackTitleView = null;

			// If no binding exists yet, the same intent is used to bind; onServiceConnected then
			// refreshes the display.
			if (!serviceBound) {
				bindPending = true;
				bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Converts the adapter position to a playlist index; negative results are ignored.
		int trackIndex = playlistOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * The repeat mode goes to the service, the activity's list and the
	 * "com.selrinex.AudioActivity" preferences under REPEAT_MODE, where getRepeatMode reads it. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service's list is updated too, which may be the same object as the activity's list after
	 * onServiceConnected adopts it. The mode is persisted as PLAYLIST_MODE.
	 */
	private void setPlaybackOrder(final Playlist.ShuffleMode shuffleMode, String message) {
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
		
		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Precedence is the saved preference, then the activity's list, then the service, and finally
	 * SEQUENTIAL. For example, with nothing saved, no list yet and a bound service, the service's
	 * mode is returned. A stored name that matches no enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {

		SharedPreferences prefs = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Saves the first visible row and its top offset. For example, row 12 scrolled up by 30 px
	 * gives listIndex 12 and listTop -30, and setSelectionFromTop(12, -30) restores that. It uses
	 * the activity's own preferences, not the shared "com.selrinex.AudioActivity" file.
	 */
	private void savePosition() {
		int position = getListView().getFirstVisiblePosition();
		View below = getListView().getChildAt(0);
		int top = (below == null ? 0 : below.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Two menu resources are inflated into one menu: the radio list items first, then the
		// defaults.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable lists. It is cached so the spinner can be
		// set on it, and a spinner requested earlier is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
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
	    
		// Shuffle choices change the order but are still passed on to ThemeHelper and the
		// superclass. Repeat choices are handled here only when a playlist exists.
		boolean handled = true;

		switch (item.getItemId()) { 
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, Radio97389.this, audioService.getClass());
                    startService(service);
                }
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                break;

            case R.id.share:
                startActivity(createShareIntent());
                break;
                
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
                
            default:
                handled = false;
                break;
        }
		
		// Items not handled above go to ThemeHelper first and then to the superclass.
		if (!handled) {
			handled = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
        
        return handled;
    }
    
    /**
     * True only when the bound service is playing the same list as this activity. Broadcasts,
     * display refreshes, and the next/prev buttons all depend on this.
     */
    private boolean isPlaylistActive() {
    	return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The group id of each entry encodes the action and the item id carries the adapter
		// position; onContextItemSelected decodes both.
		final int index = info.position + playlistOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				CharSequence title = item.getTitle();
				menu.setHeaderTitle(title);
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			
			// The ringtone entry also requires telephony, while notification and alarm sounds do
			// not.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {

    	boolean handled = true;

        // A -1 item id has no row position and goes to the superclass.
        final int index = aItem.getItemId();
        
        if (index != -1) {
            final int track = playlistOffset + index;

            // Dispatches on the group id set in onCreateContextMenu. The track index is the
            // position plus playlistOffset, so group cases resolve their item through the
            // playlist.
            switch (aItem.getGroupId()) {

                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        setRingtone(track, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                    
                case 4:
                    if (shareEnabled) {
                        // The share text comes from describeItem. If it is empty, "listening to"
                        // the app's name is shared instead. An item or list that is missing shows
                        // a toast and nothing is sent.
                        Intent intent = null;
                        
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                String desc = describeItem(item);
                                if (desc.length() == 0) {
                                    String theme = ThemeHelper.getAppName(this, themeId);
                                    desc = getString(R.string.listening_to, theme);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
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
                    break;
                    
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            item.getType().isLiveStream();
                            // Only records the item; showDialog then runs onPrepareDialog, which
                            // starts the actual fetch.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                }
                     
                // download item and add to cache
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        // Live streams and items that are not cacheable are never downloaded. A
                        // bound cache service is called directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true is sent.
                        if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.getUri(), false, true);
                            }
                            else {
                                Intent service = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                                                    Radio97389.this.getApplicationContext(),
                                                                    AudioCacheService.class);
                                service.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                                service.putExtra("com.selrinex.extra.AUTOPLAY", true);
                                startService(service);
                            }
                        }
                    }
                    break;
                }
                        
                // download item and add to cache without playing it after
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        // Same as the previous case, but with playback after the download turned
                        // off both in the direct call and in the AUTOPLAY extra.
                        if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item.getUri(), false, false);
                            }
                            else {
                                Intent service = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
                                                                    Radio97389.this.getApplicationContext(),
                                                                    AudioCacheService.class);
                                service.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                                service.putExtra("com.selrinex.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                }

                case 13: { // cancel download
                    // Cancelling requires a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                }
                
                case 14:
                case 15:
                	playTrack(track);
                    break;
                
                case 16: { // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        // Pause and stop act only on the service's current track in the same list;
                        // for any other row they do nothing.
                        boolean affectingActivePlaylist = playlist.isCurrentIndex(track);
                        if (affectingActivePlaylist) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Radio97389.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                case 17: { // stop
                	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean affectingActivePlaylist = playlist.isCurrentIndex(track);
                        if (affectingActivePlaylist) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Radio97389.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                case 18: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean inActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the playing track, the playback position and the cached byte count
                        // are both reset. For any other track, only the cache count is reset, and
                        // only when the cache service is bound. The list is redrawn after either
                        // change.
                        if (inActivePlaylist && playlist.isCurrentIndex(track)) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setBytes(playlist.getUri(track), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setBytes(playlist.getUri(track), 0);
                            changed = true;
                        }
                        if (changed) {
                        	BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            // A bound cache service deletes the item directly; otherwise a DELETE
                            // intent carrying the item's URI is sent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.getUri());
                            }
                            else {
                                Intent service = new Intent("com.selrinex.AudioCache.action.DELETE", null,
                                                                    Radio97389.this.getApplicationContext(),
                                                                    AudioCacheService.class);
                                service.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
                                startService(service);
                            }
                        }
                    }
                	break;
                }
                        
                default:
                    handled = super.onContextItemSelected(aItem);
            }
        }
        else {
            handled = super.onContextItemSelected(aItem);
        }

        return handled;
    }

	/**
	 * Dialog ids for showDialog/onCreateDialog: 0 is the about box, 2 shows fetched track details,
	 * and 3 is the progress dialog shown during a fetch.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_INFO = 3;
	
	/**
	 * The fetch in progress. Dialog cancel and onDestroy cancel it, and each result listener sets
	 * it back to null.
	 */
	private TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(final int dialogId) {

        Dialog dialog = null;

		switch (dialogId) {
		
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
   			break;

		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// rows and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog, by OK or by cancel, clears the flag, so a recreation
						// does not reopen it.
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
			
   		case DIALOG_GET_INFO: {
			final int titleId = R.string.getting_track_info;
			String message = getString(titleId);
			final ProgressDialog infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(message);
			infoDialog.setIndeterminate(true);
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel acts only while a task exists. removeDialog discards the dialog, so
					// the next showDialog builds a new one and onPrepareDialog starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GET_INFO);
					}
				}

			});
			dialog = infoDialog;
   			break;
   		}

      default:
        dialog = super.onCreateDialog(dialogId);
    }

    return dialog;
}

    @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
    	super.onPrepareDialog(dialogId, dialog);

    	// Each row follows one rule: a non-empty value shows its heading, separator line and text;
    	// a null or empty value hides all three. A missing title falls back to the
    	// track_has_no_title string.
    	if (dialogId == DIALOG_TRACK_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {

    			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else { // hide the artist row
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else { // hide the album row
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else { // hide the year row
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else { // hide the shoutcast row
					if (shoutcastLabel != null) {
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

                View descLabel = trackInfoView.findViewById(R.id.description_heading);
                View descRule = trackInfoView.findViewById(R.id.description_line);
				final TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descLabel != null) {
						descLabel.setVisibility(View.VISIBLE);
					}
					if (descRule != null) {
						descRule.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog is laid out. It is
						// restored only when there is a description to show.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() { 
					            @Override
					            public void run() { 
					            	scroll.scrollTo(0, trackInfoScrollY); 
					            } 
					        });
						}
					}
				}
				else { // hide the description row
					if (descLabel != null) {
						descLabel.setVisibility(View.GONE);
					}
					if (descRule != null) {
						descRule.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
    		}
    	}
    	else if (dialogId == DIALOG_GET_INFO) {
    		// Each preparation of the progress dialog starts a new fetch for the pending item. The
    		// result listener removes the progress dialog and shows the info dialog.
    		final AudioItem item = pendingTrackItem;

    		if (item != null) {
   	    		boolean isStream = item.getType().isLiveStream();
	    	   		
	     	    // Live streams fetch station metadata with MetadataTask; other items fetch tag
	     	    // data, either from the bundled asset or from the URI.
	     	    if (isStream) {
	     	    	
	             	pendingTrackItem = item;
	             	MetadataTask.MetadataListener receiver = new MetadataTask.MetadataListener() {

						@Override
						public void onMetadata(ShoutcastInfo trackInfo) {
							removeDialog(DIALOG_GET_INFO);
							pendingTrackItem = null;

							// Build the string
							if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							} 
							else {
								String lineSep = System.getProperty("line.separator");
								// A song title is put under the station name after a blank line.
								// For example, station "S" and song "T" give "S", an empty line,
								// then "T".
								if (trackInfo.getSongTitle().length() > 0) {
									trackInfoTitle = item.getTitle() +
											lineSep + 
											lineSep + trackInfo.getSongTitle();
								}
								else { // just use the station name
									trackInfoTitle = item.getTitle();
								}
								// A non-zero status reads as online and 0 as offline. Listener
								// counts, the peak, the maximum and the bitrate follow, one per
								// line.
								int status = trackInfo.getStatus();
								trackInfoShoutcast = (status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
										getString(R.string.metadata_current_listeners, trackInfo.getCurrentListeners(), trackInfo.getUniqueListeners()) + lineSep +
										getString(R.string.metadata_peak_listeners, trackInfo.getPeakListeners()) + lineSep +
										getString(R.string.metadata_max_listeners, trackInfo.getMaxListeners()) + lineSep +
										getString(R.string.metadata_bitrate, trackInfo.getBitrate());
							}
							
							// A stream has no tag data, so the artist, album and year rows are
							// hidden.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
							trackInfoTask = null;
							
							showDialog(DIALOG_TRACK_INFO);
						}
	             		
	             	};
	     			MetadataTask getTask = new MetadataTask(receiver);
	        	    trackInfoTask = getTask;
					getTask.execute(item.getUri());
	     	    }
	     	    else { // get track info and cover art
                	pendingTrackItem = item;
                	TrackInfoListener receiver = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(DIALOG_GET_INFO);
							pendingTrackItem = null;
							
							// Build the string
							trackInfoTitle = item.getTitle();
							// A null tag result hides the artist, album and year rows instead of
							// failing.
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.getArtist();
								trackInfoAlbum = trackInfo.getAlbum();
								trackInfoYear = trackInfo.getYear();
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							
							showingTrackInfo = true;
				 	    	trackInfoTask = null;
							
				 	    	showDialog(DIALOG_TRACK_INFO);
						}
                	};
	                
	     	    	if (item.isAsset()) {
	    	    		AssetInfoTask getTask = new AssetInfoTask(receiver);
	    	    		trackInfoTask = getTask;
	                    try {
	                    	String filename = item.getUri();
	                    	// Assets are opened from folder/uri. For example, folder "F" and uri
	                    	// "a.mp3" give "F/a.mp3"; an empty folder leaves the URI as it is.
	                    	// Without a list, the built-in folder name is used.
	                    	String folder = playlist != null ? playlist.getFolder() : "Radio97389/radio_playlist_464585_378700_97389";
	                    	if (folder != null && !"".equals(folder)) {
	                    		filename = folder+"/"+filename;
	                    	}
	                    	AssetFileDescriptor afd = getAssets().openFd(filename);
	                        getTask.execute(afd);
	    	    		} 
	                    catch (IOException e) {
							// If opening the asset fails, a posted fallback shows the title and
							// description with every tag row hidden.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// report failure to the handler
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
	                            		removeDialog(DIALOG_GET_INFO);
	                            		pendingTrackItem = null;
	                            		trackInfoTask = null;

	                            		// oops, it didn't work, but we have at least a filename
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
	    	    	}
	     	    	else {
	     	    		RemoteTrackInfoTask getTask = new RemoteTrackInfoTask(receiver);
	    	    		trackInfoTask = getTask;
	                    getTask.execute(item.getUri());
	     	    	}
        	    }
    		}
    		else { // remove dialog and report error
    			// With no item recorded, the progress dialog is removed and an error toast is
    			// shown from a posted runnable, which runs after this preparation returns.
    			if (handler != null) {
    				handler.post(new Runnable() { 
    					@Override
    					public void run() { 
                    		removeDialog(DIALOG_GET_INFO);
            				Toast.makeText(Radio97389.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    					} 
    				});
    			}
    		}
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasPhoneService() {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A device without a TelephonyManager is treated as having a phone; otherwise only
		// PHONE_TYPE_NONE counts as no phone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(final int index, final int ringtoneType) {
		
		String storageState = Environment.getExternalStorageState();
		// Setting a sound requires mounted external storage; without it, only a toast naming the
		// sound type is shown.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			AudioItem item = null;
			if (playlist != null) {

				item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	
				if (item != null) {
					
					// Streams cannot become a sound, and a ringtone needs telephony. Any other
					// valid item is passed to SetRingtoneService with its folder and type, and its
					// outcome comes back as a broadcast to SetRingtoneReceiver.
					if (item.getType().isLiveStream()) {
						Toast.makeText(Radio97389.this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio97389.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else  {
                		Intent intent = new Intent(Radio97389.this, SetRingtoneService.class);
                		intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
                		intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                		intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                		startService(intent);
					}
				}
				else {
					Toast.makeText(Radio97389.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Radio97389.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Radio97389.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int ringtoneType) {
		
		String type = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		default:
			// Callers pass only the three RingtoneManager types; any other value throws.
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}

		return type;
	}
	
	private Intent createShareIntent() {
        String desc = "";
        // While the service is active, the now-playing text is used unless it equals the no_track
        // string, followed by the current URI when it is shareable. For example, "Song" plus a
        // shareable URI "u" gives listening_to("Song") + " u".
        if (audioService != null && audioService.isActive()) { 

            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {

            	desc = getString(R.string.listening_to, nowPlaying);
            }
            
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
				if (item.hasShareableUri()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.getUri();
				}
			}
		}
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	desc = describeItem(playlist.getCurrentItem());
        }

        // When nothing else gave text, "listening to" the app's name is shared.
        if (desc.length() == 0) {
            String theme = ThemeHelper.getAppName(this, themeId);
            desc = getString(R.string.listening_to, theme);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, desc);
        return intent;
	}

    private String describeItem(final AudioItem item) {
    	
		String description = "";
		
		if (item != null) {
			
			// Builds "Title (Artist, Album, Year)" from the parts that are present. For example,
			// an empty artist, album "A" and year "1999" give "T (A, 1999)", and no artist, album
			// or year gives just "T". A shareable URI is appended after a space. Without a title,
			// the bare URI or an empty string is used.
			CharSequence title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				description = (String) title;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
			else {
				String url = item.getUri();
				description = url != null && url.length() > 0 ? item.getUri() : "";
			}
		}
		
		// The result is always wrapped in the listening_to string, even when the description is
		// empty.
		return getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					
                    // Play hands the activity's list to the service and starts its current track,
                    // or track 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();

    				Intent service = new Intent(audioService.getPlayAction(), null, Radio97389.this, audioService.getClass());
    				service.putExtra("com.selrinex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
    				startService(service);
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, Radio97389.this, audioService.getClass());
	                startService(service);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, Radio97389.this, audioService.getClass());
	                startService(service);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this list, prev/next go to the service. Otherwise
				// only the activity's own list cursor moves and the rows are redrawn.
				if (isPlaylistActive()) {
					Intent service = new Intent(audioService.getPreviousAction(), null, Radio97389.this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent service = new Intent(audioService.getNextAction(), null, Radio97389.this, audioService.getClass());
					startService(service);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved preference or
				// the fallbacks in getPlaybackOrder.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
				// saved preference rather than from the list.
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
	 * If the refresh item is not built yet, the request is remembered in refreshPending and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	
	/**
	 * Clears the pending flag too, so a spinner that was requested but never shown is dropped.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	private void refreshNowPlaying() {
		// Does nothing unless the bound service is playing this activity's list.
		if (audioService != null && isPlaylistActive()) {

			if (audioService.isActive()) {
                // The title is rewritten only when the cached view was dropped, for example by
                // playTrack or onStop. Otherwise broadcasts keep it current.
                if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known and shows as "0:00".
                if (position != -1) {
					setElapsedText(TimeFormatter.format(position));
				}
				else {
					setElapsedText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing any pending run first keeps a single progressUpdater scheduled,
						// however often this is called.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setElapsedText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void requestPlaylistLoad(final long maxAge) {
		// Asks the manager to load "Radio97389_playlist.json" if it is at most maxAge ms old. A
		// maximum age of 0 forces a fresh result: PLAYLIST_NOT_LOADED then leads to expansion.
		Intent service = new Intent("com.selrinex.Radio97389.PlaylistManager.action.LOAD", null,
				this, Radio97389_PlaylistManager.class);
		service.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio97389_playlist.json");
		service.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(service);
	}

	private void savePlaylist() {
		Intent service = new Intent("com.selrinex.Radio97389.PlaylistManager.action.SAVE", null,
				this, Radio97389_PlaylistManager.class);
		service.putExtra("com.selrinex.PlaylistManager.extra.FILENAME",
				"Radio97389_playlist.json");
		// The list is handed to the manager before the SAVE intent, which names only the file.
		Radio97389_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	private void updateControls(boolean isPlaying) {
    	// Play and pause are exclusive: pause is shown only while this activity's list is playing,
    	// and play is shown in every other case.
    	boolean affectingActivePlaylist = (isPlaying && isPlaylistActive());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
    		if (affectingActivePlaylist) {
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
    		if (affectingActivePlaylist) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
		}
	}
	
	private void showToast(final String msg) {
		// An empty or null message shows nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
    private void setElapsedText(String elapsed) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(elapsed);
		}
    }

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the saved state still
		// carries the latest title.
		statusText = text;
        if (trackTitleView == null) {
        	trackTitleView = (TextView) findViewById(R.id.track_title);
        }
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
	}
    
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		String action = intent.getAction();

    		// Every broadcast is ignored unless the service is playing this activity's list, so
    		// another list's events never change this screen.
    		if (isPlaylistActive()) {
        		if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
        			String stateString = intent.getStringExtra("com.selrinex.extra.STATE");
        			intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
                	        			
        			// The state arrives as the enum constant's name; an unknown or missing name
        			// makes valueOf throw.
        			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        			switch (state) {

    				// Preparing shows the new title and the pause button, starts blinking the
    				// time, and resets the seek bar and elapsed time.
    				case Preparing:
    	        		if (audioService != null) {
       	        			setTrackTitle(audioService.getNowPlayingText());
    	        		}
	    	        	updateControls(true);
	    	        	if (blinker != null && currentTimeView != null) {
	    	        		blinker.start();
	    	        		currentTimeView.setVisibility(View.VISIBLE);
	    	        	}
	    	        	if (seekBar != null) {
	    	        		seekBar.setProgress(0);
	    	        	}
			        	setElapsedText("0:00");
    					break;

    				case Playing:
    					refreshNowPlaying();
	    	        	updateControls(true);
	    	        	if (blinker != null && currentTimeView != null) {
	    	        		blinker.start();
	    	        		currentTimeView.setVisibility(View.VISIBLE);
	    	        	}
    					break;

    				// Pause stops the blinker, so the elapsed time stays in whatever visibility
    				// the last tick left it.
    				case Paused:
	    	        	updateControls(false);
	    	        	if (blinker != null) {
	    	        		blinker.stop();
	    	        	}
			        	break;
			        	
    				// Stop resets the progress, blinks "0:00", and blanks the title unless it
    				// already shows the no_track text.
    				case Stopped:
    					if (seekBar == null) {
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}
    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}
			        	setElapsedText("0:00");
    					
    	        		updateControls(false);
    	        		
		        		if (blinker != null && currentTimeView != null) {
	    	        		blinker.start();
	    	        		currentTimeView.setVisibility(View.VISIBLE);
		        		}
		        		
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	    					setTrackTitle("");
	    				}
    					break;

    				default:
    					break;
        			}
	        		
	        		// After any state change, the rows are redrawn so per-track indicators follow
	        		// the service.
	        		BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        		if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	        		}
        		}
        		else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
        			if (seekBar == null) {
        				seekBar = (SeekBar) findViewById(R.id.seekbar);
        			}
        			if (seekBar != null) {
        				// The seek position is shown on the seek bar and as formatted elapsed
        				// time; without a seek bar, only the text is updated.
        				int seek = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(seek);
        				setElapsedText(TimeFormatter.format(seek));
        			}
        			else {
        				int seek = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
        				setElapsedText(TimeFormatter.format(seek));
        			}
        		}
        		else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        			String nowPlaying = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
        			String eventStatus;
        			// An empty text shows no_track. A non-empty text arriving while playback is
        			// stopped is blanked, unless the title already reads no_track.
        			if (nowPlaying != null && nowPlaying.length() != 0) {
        				eventStatus = nowPlaying; // got stream metadata
        				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
        						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
        					eventStatus = ""; // blank it out while stopped
        				}
        			}
        			else {
        				eventStatus = getString(R.string.no_track); // failed to get stream metadata
        			}
                	setTrackTitle(eventStatus);
        		}
        		else if ("com.selrinex.broadcast.TRACK_CHANGED".equals(action)) {
        		}
        		else if ("com.selrinex.broadcast.ERROR".equals(action)) {
        			// Errors are shown in the title area; a missing message changes nothing.
        			String error = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
        			if (error != null) {
        				setTrackTitle(error);
        			}
        		}
    		}
    	}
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

    
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    		String action = intent.getAction();

    		if ("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: it is true when the service has no list or
                // holds the same list as the old one, and false when no service is bound.
                boolean listIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list starts with the saved repeat mode and with the current playback order.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

			    // The loaded list is taken from the manager. The saved repeat mode and the current
			    // playback order are applied, and it is then synced, shown and saved again.
			    Playlist expandedPlaylist = Radio97389_PlaylistManager.getCurrentPlaylist();

			    if (expandedPlaylist != null) {

			    	playlist = expandedPlaylist;
				    playlist.setRepeatMode(repeatMode);
				    playlist.setShuffleMode(shuffleMode);

				    syncPlaylist(Radio97389.this, playlist);
				    populateList(getListView());
                    savePlaylist();

                    // Only a service that was on the same list, or had none, is given the new list
                    // object.
                    if (listIsSame) {
						audioService.setPlaylist(playlist);
                    	audioService.syncPlaylist();
                    }

                    refreshNowPlaying();
                    
    		    	// A paused service stops the time blinking after the reload.
    		    	if (audioService != null && isPlaylistActive()) {

    		            if (audioService.getState() == AudioService.PlaybackState.Paused) {
    		    	        if (blinker != null) {
    		    	        	blinker.stop();
    		    	        }
    		            }
    			    }
			    }
    		}

    		else if ("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// A missing saved list, or one that is too old, leads to a full expansion.
    			expandPlaylist();
    		}

    		else if ("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		}

    		else if ("com.selrinex.Radio97389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, but the expansion itself was asked to save, so no save
                // follows. The spinner is hidden whether or not a list arrived.
                boolean listIsSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist expandedPlaylist = Radio97389_PlaylistManager.getCurrentPlaylist();

			    if (expandedPlaylist != null) {

			    	playlist = expandedPlaylist;
				    playlist.setRepeatMode(repeatMode);
				    playlist.setShuffleMode(shuffleMode);

				    syncPlaylist(Radio97389.this, playlist);
				    populateList(getListView());

                    if (listIsSame) {
						audioService.setPlaylist(playlist);
                    	audioService.syncPlaylist();
                    }
			    }
				hideRefreshProgress();
    		}
    		else if ("com.selrinex.Radio97389.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String extra = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
    			if (extra != null) {
    				
    				// The status is an enum name; only ERROR_EXPANDING hides the spinner, and an
    				// unknown name makes valueOf throw.
    				PlaylistStatus status = PlaylistStatus.valueOf(extra);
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
	 * Runs over the activity's list on a worker thread to bring cache entries in line with the
	 * cache settings and with what the service is playing. It returns whether anything changed so
	 * onPostExecute redraws the list. The activity field must be set before execute.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, String, Object> {
		Radio97389 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean autoDownload = false;
			boolean keepDownloaded = false;
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				keepDownloaded = CacheSettings.isCacheEnabled();
				autoDownload = CacheSettings.isAutoDownload();
				
				if (activity.audioService != null) {
					
					final boolean affectingActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    
                    AudioItem nowPlaying = affectingActivePlaylist
                    		? activity.audioService.getCurrentItem()
                    		: AudioItem.empty();
                    
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                        	String key = item.getUri();
                        	boolean urisMatch = item.isSameAs(nowPlaying);
                        	
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A completed download stays saved only while downloads are kept
                                // and its file still exists; otherwise it is marked not saved.
                                if (cacheItem.isComplete()) {
                                	// Evict unless downloads are kept and the cached file still exists
                                	boolean expired = !(keepDownloaded 
                                			&& activity.audioCacheService != null
                                			&& key != null && key.length() > 0
                                			&& new File(activity.audioCacheService.getFilePath(key)).exists());
                                	if (expired) { 
                                		activity.audioCacheService.setSaved(key, false);
                      					changed = true;
                                	}
                                }
                                CacheItem.CacheState state = cacheItem.getState();
                                // With auto-download on, queued entries for cacheable non-stream
                                // items are downloaded without playback.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.audioCacheService.downloadItem(
                                                item.getUri(), false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            		// An entry still marked playing or streaming that is not the
                            		// service's current item is set back to STOPPED.
                            		if (!affectingActivePlaylist || !urisMatch) {
                                    	activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                            			changed = true;
                            		}
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // and PAUSED while paused.
                            if (affectingActivePlaylist && urisMatch) {
                            	if (activity.audioService.isPlaying()) {
                            		
                            		if (activity.audioService.isStreaming()) {
                                    	activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                            		} 
                            		else {
                                    	activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                            		}
                        			changed = true;
                            	}
                            	else if (activity.audioService.isPaused()) {
                                    	activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                        			changed = true;
                            	}
        					}
                        }
                    }
				}
				else {
			        // Without a bound playback service, only the eviction rule is applied.
			        final int count = activity.playlist.size();
			        for (int i = 0; i < count && !isCancelled(); i++) {
			            final AudioItem item = activity.playlist.getItem(i);
			            if (item != null) {
                        	String key = item.getUri();
		                    if (activity.audioCacheService.hasItem(key) && activity.audioCacheService.getItem(key).isComplete()) {
		                    	// Evict unless downloads are kept and the cached file still exists
		                    	if (!keepDownloaded || !(activity.audioCacheService != null
		                    			&& key != null && key.length() > 0
		                    			&& new File(activity.audioCacheService.getFilePath(key)).exists())) {
		                    		activity.audioCacheService.setSaved(key, false);
		          					changed = true;
		                    	}
		                    }
			            }
			        }
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The worker always returns a Boolean, so the cast and unboxing hold; a cancelled run
			// never redraws.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        		if (adapter != null) {
            		adapter.notifyDataSetChanged();
        		}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio97389 activity;
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Refreshes the seek bar and elapsed time once a second and reschedules itself only while the
	 * service is playing, so it stops on its own after playback stops. Without a seek bar, it
	 * reschedules on currentTimeView, which refreshNowPlaying only uses when that view exists.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
			    if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
	    				seekBar.setProgress(position);
				    	setElapsedText(TimeFormatter.format(position));
					}
					else {
	    				seekBar.setProgress(position);
				    	setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
		        		seekBar.postDelayed(progressUpdater, 1000);
					}
			    }
			    else {

					int position = audioService.getPosition();
					if (position != -1) {
				    	setElapsedText(TimeFormatter.format(position));
					}
					else {
				    	setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
				        currentTimeView.postDelayed(progressUpdater, 1000);
					}
			    }
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to the service, cast the IBinder to get a reference to it
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;
			refreshNowPlaying();
			// A paused service stops the time blinking as soon as the connection is made.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			
			// housekeeping
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty matching list supplies the list object itself, so
				// both sides share one instance. A service with an empty list, or none, takes the
				// activity's list. A service with a different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
			        if (playlist.matches(servicePlaylist)) {
					    playlist = servicePlaylist;
			            audioService.syncPlaylist();
					    audioService.setAutoPlay(false);
					    
						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			    		if (adapter != null) {
			    			adapter.setPlaylist(servicePlaylist);
			    		}
			        }
			    }
			    else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
				    audioService.setAutoPlay(false);
			    }

				// On a fresh launch, the first successful bind with a playlist starts track 0 when
				// the service is idle, as populateList does, and clears the flag, so recreation and
				// later rebinds never auto-start.
				if (pendingInitialSync) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					pendingInitialSync = false;
			    }
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the old audioService reference stays in place.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to the cache service, cast the IBinder to get a reference to it
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;
            // Asks the cache service for "Radio97389_cache.dat" once it is bound.
            audioCacheService.requestItem("Radio97389_cache.dat");
		}

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	cacheServiceBound = false;
	    	cacheMonitor = null;
	    }
	};
	
	/**
	 * BlinkTimer drives the ticks. It is started on Preparing, Playing and Stopped, and stopped on
	 * Paused, after a reload or connect into a paused service, and in onDestroy. With blinkOn
	 * false, the first tick hides the time and the next shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Set in onCreate from the default display's rotation; -1 remains when no display is
	 * available.
	 */
	private int displayRotation = -1;
}
