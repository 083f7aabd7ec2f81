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
import com.selrinex.AudioService.PlaybackState;
import com.selrinex.CacheItem.CacheState;
import com.selrinex.Playlist.AdvanceMode;
import com.selrinex.Playlist.LoadMode;
import com.selrinex.Playlist.RepeatMode;
import com.selrinex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * List activity that also handles clicks on the playback buttons; onClick tells the buttons apart
 * by view id. It keeps references to the bound audio service and, when bound, the cache service,
 * and reads both from several handlers.
 */
public class Radio97392 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugFlag = true;

	/**
	 * Dialog ids given to showDialog and switched on in onCreateDialog and onPrepareDialog;
	 * DIALOG_GET_TRACK_INFO is the progress dialog that starts the fetch, and DIALOG_TRACK_INFO
	 * shows the result.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Group ids for context menu entries. Each entry's item id is the adapter position, so
	 * onContextItemSelected adds listOffset back to get the playlist index. onCreateContextMenu
	 * adds entries only for the track info, ringtone, notification, alarm and share groups, but
	 * onContextItemSelected dispatches on all of these ids.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
	private static final int CONTEXT_MENU_RETRY_GROUP = 11;
	private static final int CONTEXT_MENU_CACHE_GROUP = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_MENU_PLAY_GROUP = 14;
	private static final int CONTEXT_MENU_PLAY_NOW_GROUP = 15;
	private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
	private static final int CONTEXT_MENU_STOP_GROUP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION_GROUP = 18;
	private static final int CONTEXT_MENU_DELETE_GROUP = 19;

	/**
	 * Background pass that brings the cache service's per-item states into line with what the
	 * audio service is doing, then redraws the list if any state changed. It reads the activity
	 * field, so that field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio97392 activity;

		protected final void onCancelled() {
		}

		/**
		 * Returns true when at least one cache entry was unpinned or had its state changed. With
		 * no playlist or no cache service nothing is touched and false is returned. When the audio
		 * service is bound the full pass runs; otherwise only the unpinning check runs.
		 */
		protected final Boolean doInBackground(Void... params) {
			boolean hasChanged;

			boolean playingThisPlaylist;
			int count;
			int i;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				//Option indicating whether complete cached files are kept while they still exist
				boolean keepDownloads = CacheSettings.isCacheEnabled();

				//Option indicating whether queued files are downloaded automatically
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					/*Check to see if the current playlist is what is playing, so that
					the current item will be blocked from changing cache status to STOPPED*/
					playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					//Get the current AudioItem only if the current playlist is playing
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					count = activity.playlist.size();
					hasChanged = false;

					//Loop through every item in this playlist, until the task is cancelled
					for (i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.getUri();

							//Check if the current item is the same as currentItem
							boolean isCurrentItem = item.isSameAs(currentItem);

							//Check if the playlist has this item in the cache
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								//Unpin a complete cache entry unless it is kept and its file exists
								if (cacheItem.isComplete() && !(keepDownloads && activity.cachedFileExists(uri))) {
									activity.cacheService.setSaved(uri, false);
									hasChanged = true;
								}

								//Get the state of this cache entry
								CacheState cacheState = cacheItem.getState();

								//If the cache item was queued and auto download is on, start the download
								if (autoDownload && (cacheState == CacheState.QUEUED)) {
									// Live streams and items that are not cacheable stay QUEUED,
									// because only these two checks gate the download.
									if ((item.isCacheable()) && (!item.getType().isLiveStream())) {
										activity.cacheService.downloadItem(item.getUri(), false, false);
									}
								} else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
										&& (!playingThisPlaylist || !isCurrentItem)) {
									//A cache item that was playing or streaming and is no longer the current item is stopped
									activity.cacheService.setState(uri, CacheState.STOPPED);
									hasChanged = true;
								}
							}

							//If this is the current item, set PLAYING, STREAMING or PAUSED
							if (playingThisPlaylist && isCurrentItem) {
								// The current item's state follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. In any other service
								// state (for example preparing) this block leaves the entry as it
								// is and does not mark a change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheState.PLAYING);
									}
									hasChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				} else {
					/*If the audio service is NOT running, just check for files that
					need to be unpinned*/
					count = activity.playlist.size();
					hasChanged = false;

					// Runs without the audio service, so no entry can be current and none is moved
					// to STOPPED; only the unpinning rule from the first loop applies.
					for (i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.getUri();

							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).isComplete()
									&& !(keepDownloads && activity.cachedFileExists(uri))) {
								activity.cacheService.setSaved(uri, false);
								hasChanged = true;
							}
						}
					}
				}
			} else {
				hasChanged = false;
			}

			// The boxed result goes to onPostExecute on the UI thread.
			return new Boolean(hasChanged);
		}

		/**
		 * Skips the redraw when the task was cancelled or nothing changed. Otherwise
		 * notifyDataSetChanged makes the adapter rebuild its rows against the updated cache
		 * states.
		 */
		protected final void onPostExecute(final Boolean hasChanged) {
			if (!isCancelled() && hasChanged) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio97392 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for five service actions and unregistered in onStop. As an inner class
	 * it reaches the activity's fields and views through Radio97392.this.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Radio97392 activity = Radio97392.this;

			String action;
			int progress;

			action = intent.getAction();

			//Only listen for these if they pertain to the currently loaded playlist
			if (activity.isPlayingThisPlaylist()) {
				if ("com.selrinex.broadcast.STATE_CHANGED".equals(action)) {
					String state;

					state = intent.getStringExtra("com.selrinex.extra.STATE");
					intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);

					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws for a missing or unknown name.
					switch(PlaybackState.valueOf(state)) {
					case Preparing:
						if (activity.audioService != null) {
							//Reset track name display
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						// The guard above makes sure this playlist is the service's, so passing
						// true shows the pause button while the track prepares.
						activity.updatePlayPauseButtons(true);

						//Cancel the timer that alternates between showing/hiding the time text if it's running
						if ((activity.blinker != null) && (activity.currentTimeView != null)) {
							// The blink may have left the time text hidden, so it is forced
							// visible after the timer stops. Preparing, Stopped and Playing all
							// repeat this step.
							activity.blinker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						//Reset seekbar display
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");
						break;
					case Stopped:
						if (activity.seekBar == null) {
							// onStop nulls seekBar, so it is looked up again here before the
							// reset.
							activity.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						//Reset seekbar
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeText("0:00");

						activity.updatePlayPauseButtons(false);

						//Cancel the timer that alternates between showing/hiding the time text if it's running
						if ((activity.blinker != null) && (activity.currentTimeView != null)) {
							activity.blinker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						//Clear the track title (but not if 'No Track' is showing)
						if ((activity.statusText != null) && (!activity.statusText.equals(getString(R.string.no_track)))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						// updateNowPlaying re-reads the position and restarts the once-a-second
						// progressUpdater chain while the service is playing.
						activity.updateNowPlaying();

						activity.updatePlayPauseButtons(true);

						//Cancel the timer that alternates between showing/hiding the time text if it's running
						if ((activity.blinker != null) && (activity.currentTimeView != null)) {
							activity.blinker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						activity.updatePlayPauseButtons(false);

						//Start a timer that alternates between showing/hiding the time text
						if (activity.blinker != null) {
							// progressUpdater stops rescheduling itself once isPlaying is false,
							// so while paused only the blinker changes the time text.
							activity.blinker.start();
						}

						break;
					default:
						break;
					}

					// Runs after every state change, whichever case matched, so each row is
					// redrawn against the new playback state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selrinex.broadcast.POSITION_CHANGED".equals(action)) {
					//Update the position
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null) {
						// The position is applied to the seek bar when one exists; the time text
						// is updated either way, formatted by TimeFormatter.
						progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(progress);
						activity.setTimeText(TimeFormatter.format(progress));
					} else {
						progress = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						activity.setTimeText(TimeFormatter.format(progress));
					}
				} else if ("com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");

					// Non-empty text is shown unless the service is stopped and the title is not
					// the placeholder, in which case the title is cleared. A null or empty text
					// becomes the no_track string, so a title of "" from the service shows "No
					// Track".
					if ((text != null) && (text.length() != 0)) {
						//Clear the text while stopped, unless 'No Track' is showing
						if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped)
								&& (activity.statusText != null) && (!activity.statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					} else {
						//The track title is empty, so display "No Track"
						text = getString(R.string.no_track);
					}

					activity.setTrackTitle(text);
				} else if (!"com.selrinex.broadcast.TRACK_CHANGED".equals(action)
						&& "com.selrinex.broadcast.ERROR".equals(action)) {
					// Of the remaining actions only ERROR changes the screen, replacing the title
					// with the message when one is sent; TRACK_CHANGED is registered in onStart
					// but updates nothing here.
					String message = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");

					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}

	// Theme id, resolved when the activity is first created
	int themeId = -1;

	/**
	 * One resolver shared by every instance; onCreate asks it for the "list" value passed to the
	 * action bar setup.
	 */
	private static ThemeHelper.ThemeResolver actionBarHelper = new ThemeHelper.ThemeResolver();

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**** Dialog 2 -- Track info ****/
	int trackInfoScrollY;
	/**
	 * Values shown in the track info dialog. They are saved to and restored from the instance
	 * bundle, and a null or empty value hides that section when the dialog is prepared.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO)
	 * because onPrepareDialog starts the fetch from it, and it is saved in the bundle so a
	 * recreated activity knows a fetch was under way. It is cleared when the fetch ends or is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch for the progress dialog; cancelled when that dialog is cancelled and in
	 * onDestroy, and set to null when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Chooses the playlist source: true means the list comes from the playlist manager through
	 * broadcasts, false means it is built from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a create without saved state. It is cleared after the first automatic play
	 * attempt in either refreshListView or onServiceConnected, whichever meets both a playlist and
	 * a bound service first.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;

	/**
	 * Scroll state of the list, captured in onSaveInstanceState or read in onRestoreInstanceState,
	 * applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Refresh action from the options menu; null until onCreateOptionsMenu finds it, or when the
	 * action was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu shows
	 * the spinner once the refresh item is found. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh action stays in the options menu; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be on screen. It is cleared by the dialog's OK
	 * and cancel handlers and saved so a recreated activity can refill the dialog.
	 */
	boolean showingTrackInfo;

	/**
	 * Added to adapter positions to get playlist indices for list clicks and context menu actions.
	 */
	private int listOffset;

	/**
	 * Playlist shown in the list. It is replaced by a playlist loaded or expanded by the manager,
	 * or by the service's own instance when onServiceConnected finds a matching one.
	 */
	private Playlist playlist;

	private CacheLoadTask playlistLoader;

	/**
	 * Nulled in onStop and looked up again lazily by the receiver.
	 */
	private SeekBar seekBar;

	/**
	 * Found lazily by setTimeText. It is the view the blinker toggles and the one updateNowPlaying
	 * posts progressUpdater on.
	 */
	private TextView currentTimeView;

	/**
	 * Nulled in onStop and playItemAt; while null, updateNowPlaying reloads the title from the
	 * service before setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;

	/**
	 * Its drawables are cleared and the reference dropped in onDestroy.
	 */
	private ImageView albumArtView;

	//Flags indicating what menu items will be included on the context menu
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Each flag is checked twice: when the context menu is built and again when a selection
	 * arrives.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	//Flag indicating whether the ShareActionProvider will be added
	private boolean shareProviderEnabled = false;

	/**
	 * Starts false, so the blinker's first tick hides the time text and the next one shows it
	 * again.
	 */
	private boolean blinkState = false;	// representing the on/off state for the blink animation
	/**
	 * Created on the main thread during construction; onPrepareDialog uses it to post dialog
	 * changes so they run after onPrepareDialog has returned.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Started when this playlist's playback pauses. Receiver states other than Paused and onStop
	 * stop it and force the time text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		/** Alternates between showing and hiding the time text. */
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				//Swap blinkState from false to true, and vice versa
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Keeps the seek bar and time text in step with the service, posting itself again 1000 ms
	 * later for as long as the service reports that it is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		/** Synchronize the progress bar and time indicator with the current
		 * media playback position.
		 */
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						//Keep calling this to update the progress bar
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						//Keep calling this to update the time text
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * -1 until onCreate reads the default display's rotation; it stays -1 when no display is
	 * returned.
	 */
	private int deviceRotation = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Display media list
		setContentView(R.layout.audio_list);

		// The controls layout replaces the stub. Setting the inflated id to NO_ID leaves the
		// inflated root with its own id from that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView track_title = (TextView) inflated.findViewById(R.id.track_title);

				if (track_title != null) {
					try {
						// A parse failure leaves the title at its default color.
						track_title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		//Double check the initialization of the Media Control View References
		if (playButton == null) {
			// The buttons exist only after the stub is inflated, so they are looked up here;
			// onClick dispatches on their ids.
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

		// -1 marks the theme as not yet resolved, so it is read from ThemeHelper only once per
		// instance.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Enables long-press menus on the rows; they are built in onCreateContextMenu.
		registerForContextMenu(listView);

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// True when a fetch was under way or the dialog was open at save time, in which case
			// the cached playlist is not accepted below.
			restoringTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Reapplies the saved title so the now-playing line survives rotation before the
				// service reconnects.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		initialLoad = (savedInstanceState == null);

		// While the manager is busy no new request is sent; its later broadcast delivers the
		// playlist, and the spinner is shown if it is expanding.
		if (!Radio97392_PlaylistManager.isLoadingOrExpanding(this)) {
			//Restore from shared preferences
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio97392_track_types, R.array.Radio97392_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				//Ask the playlist manager to load the playlist; accept a cached copy only when no track info is being restored
				long maxAge;

				// 1000*60*60*24 is 86,400,000 ms, the same one-day limit that onRestart passes; 0
				// is sent instead when track info is being restored.
				if ((!showingTrackInfo) && (!restoringTrackInfo)) {
					maxAge = 1000*60*60*24;
				} else {
					maxAge = 0;
				}
				requestPlaylistLoad(maxAge);
			} else {
				//Build the playlist from the embedded resources
				playlist = new Playlist.PlaylistBuilder(this)
					.setFolder("Radio97392/radio_playlist_464585_378700_97392")
					.setResources(
						this,
						R.array.Radio97392_track_files,
						R.array.Radio97392_track_titles,
						R.array.Radio97392_track_descriptions,
						R.array.Radio97392_track_types
					)
					.setLoadMode(LoadMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();

				// The resource playlist exists at once, so the adapter is set now instead of
				// waiting for a manager broadcast.
				refreshListView(listView);
			}
		} else {
			// On recreation the saved flags are kept; only a create without saved state recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio97392_track_types, R.array.Radio97392_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio97392_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);

		//Store the current screen rotation to determine if it changes later
		WindowManager systemService  = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = systemService.getDefaultDisplay();

		if (display != null) {
			deviceRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayMode(this);

		/*Make sure the music service is started, and register as an observer of the player*/
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.selrinex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		/*Listen for state, position and now playing text changes from the audio service*/
		if (audioReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.selrinex.broadcast.STATE_CHANGED");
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

		/*Receive confirmation of ringtone updates*/
		if (ringtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		/*Catch responses from the embedded playlist manager*/
		if (playlistReceiver == null) {
			IntentFilter filter;

			// Replies from the playlist manager; handled by PlaylistManagerReceiver.
			filter = new IntentFilter("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrinex.Radio97392.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		/*Synchronize UI*/
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleHelper.onRestart();

			//Query the manager for its status
			PlaylistStatus playlistStatus = Radio97392_PlaylistManager.getStatus(this);

			//If the playlist was expanded, expand it again now
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				//If the playlist was saved, call the Playlist Manager to load it
				requestPlaylistLoad(86400000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Restore the listview offset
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

		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expansion is started with SAVE_AFTER_EXPANDING set, so while one runs the manager
		// will save anyway; a save is requested only when it is neither saving nor expanding.
		if ((playlistExpandable) && (!Radio97392_PlaylistManager.isSavingOrExpanding(this))) {
			requestPlaylistSave();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask= null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			// serviceStarted is reset together with serviceBound, so the next onStart binds again.
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		/*Stop listening for responses from the embedded playlist manager*/
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these makes the next updates look the views up again, and a null trackTitleView
		// makes updateNowPlaying reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		// The blinker and progressUpdater are started again by onServiceConnected and
		// updateNowPlaying after the next onStart.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Also clears startProgressWhenReady, so a spinner request that is still pending does not
		// show after the restart.
		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance( ) {
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		View trackInfoScroller;

		//Capture the current listview offset to restore it later, if needed
		listState = getListView().onSaveInstanceState();

		savedInstanceState.putParcelable("listState", listState);

		// Written only while a fetch is under way; on restore its presence sets restoringTrackInfo
		// in onCreate.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the dialog shows; otherwise the key is absent and
		// onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);

			if (trackInfoScroller != null) {
				trackInfoScrollY = trackInfoScroller.getScrollY();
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Builds a playlist with folder, modes and owner but no tracks, parks it in the manager's
	 * static slot and sends EXPAND with the resource array ids. The result comes back as a
	 * PLAYLIST_EXPANDED broadcast, and the spinner stays until then or until an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selrinex.Radio97392.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio97392_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistBuilder(this)
				.setFolder("Radio97392/radio_playlist_464585_378700_97392")
				.setLoadMode(LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

		if (playlist != null) {
			//Have to store the current playlist temporarily,
			//because circular dependencies would result if it was embedded in the intent
			Radio97392_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio97392_track_files);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio97392_track_titles);
			intent.putExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio97392_track_descriptions);
			intent.putExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio97392_track_types);
			intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97392_playlist.json");
			// Makes the manager save after expanding, which is why the EXPANDED handler does not
			// request a save itself.
			intent.putExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			showRefreshProgress();
		} else {
			// When no playlist is built the list is redrawn with whatever playlist is already
			// held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			refreshListView(getListView());
		}
	}

	/**
	 * Creates the adapter or hands the current playlist to the existing one, restores the scroll
	 * saved by savePlaybackPosition, and on the first load may start playback.
	 */
	private void refreshListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio97392));
			} else {
				// The cast relies on the adapter always being the PlaylistAdapter created above.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences;

			preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				int index;
				int offset;

				// Defaults of 0 and 0 put the list at its top when nothing has been saved yet.
				index = preferences.getInt("listIndex", 0);
				offset = preferences.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, offset);
			}

			// Needs the service to be bound; if it is not, initialLoad stays set and
			// onServiceConnected makes the same check later.
			if ((initialLoad) && (playlist != null) && (audioService != null)) {
				boolean isPlayingThisPlaylist;

				isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Starts item 0 when the service is stopped, or when it is paused on a different
				// playlist. For example, if the service is paused on this playlist, playback is
				// left alone.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist))) {
					playItemAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Points the playlist at the index even without a service, then hands the playlist to the
	 * service and asks it to play that index. It expects the list adapter to be set, because it
	 * reads the row through getListAdapter.
	 */
	private void playItemAt(int index) {
		Intent intent;

		/*Sync the playlist index to the current list index, even if
		this playlist is not the one currently playing in the service*/
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		if (((AudioItem) getListAdapter().getItem(index) != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoPlay(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selrinex.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the view reference makes updateNowPlaying reload the title from the
			// service.
			trackTitleView = null;

			//Bind if not already bound
			if(!serviceBound) {
				serviceStarted = true;

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/** Called when an item in the list is selected by the user. */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Clicks whose index comes out negative are ignored.
		int index = listOffset + position;

		if (index >= 0) {
			playItemAt(index);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Applies the mode to the service and the shown playlist, then stores it under REPEAT_MODE,
	 * where getRepeatMode reads it back. A toast is shown only for a non-empty message, so the
	 * menu path, which passes null, is silent.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		//Save repeat mode for next use
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shuffle is applied to the shown playlist and to the service's playlist object, not to the
	 * service itself, and is stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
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

		//Save shuffle mode for next use
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);

		if (settings != null) {
			editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The saved mode wins; without one the shown playlist's mode, then the service's, is used, and
	 * SEQUENTIAL is the last fallback. For example, on a first run with no playlist and no service
	 * the result is SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode;

		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		String saved = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
		shuffleMode = null;
		if (saved != null) {
			// valueOf throws for a name that is not a ShuffleMode constant; setShuffleMode only
			// ever stores constant names.
			shuffleMode = ShuffleMode.valueOf(saved);
		}

		if (shuffleMode == null) {
			//Default to the current playlist's shuffle mode, if available
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {
		// Reads the REPEAT_MODE saved by setRepeatMode, defaulting to OFF. The repeat cycle in
		// onClick starts from this value.
		SharedPreferences settings = getSharedPreferences("com.selrinex.AudioActivity", Context.MODE_PRIVATE);
		String saved = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;
		if (saved != null) {
			return RepeatMode.valueOf(saved);
		}
		return RepeatMode.OFF;
	}

	/**
	 * Records the first visible row and its pixel offset under listIndex and listTop, which
	 * refreshListView reads, and stores the playlist's player state and current index.
	 */
	private void savePlaybackPosition() {
		/*Store the list position and the playlist state so they can be restored later*/
		int index;

		int offset;

		View view;

		index = getListView().getFirstVisiblePosition();

		//get top of first visible list item
		view = getListView().getChildAt(0);

		// A row scrolled partly off the top has a negative top. For example, with row 5 first and
		// 12 px hidden, index 5 and offset -12 are stored, and setSelectionFromTop(5, -12)
		// restores that view.
		offset = (view == null) ? 0 : view.getTop();

		SharedPreferences preferences;

		preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor;

			editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);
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

		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId;

		itemId = item.getItemId();

		switch (itemId) {

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll is saved first so that refreshListView, run after the expansion, can
				// restore it.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				//Do nothing (leave handled == false)
				break;
		}

		// Short-circuits: ThemeHelper sees the item only when it was not handled above, and the
		// superclass only when ThemeHelper also returns false.
		return (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}

	/**
	 * False whenever the service is unbound or no playlist is held, so every caller treats either
	 * case as another playlist playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist;

		isPlayingThisPlaylist = false;

		if ((audioService != null) && (playlist != null)) {
			isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlayingThisPlaylist;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		int position;
		AudioItem item;

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		position = adapterInfo.position + listOffset;

		if ((playlist != null) && (playlist.isValidIndex(position))) {
			item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(Radio97392.CONTEXT_MENU_TRACK_INFO_GROUP, adapterInfo.position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone entries are offered only on devices with phone service; setAsSound checks
			// this again.
			if ((ringtoneMenuEnabled) && (hasPhoneService())) {
				menu.add(CONTEXT_MENU_RINGTONE_GROUP, adapterInfo.position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP, adapterInfo.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(Radio97392.CONTEXT_MENU_ALARM_SOUND_GROUP, adapterInfo.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(Radio97392.CONTEXT_MENU_SHARE_GROUP, adapterInfo.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		AudioService service;

		boolean handled = true;
		int position;
		int groupId;
		AudioItem item;

		Intent intent;
		BaseAdapter adapter;
		int itemId;

		itemId = menuItem.getItemId();

		if (itemId != AdapterView.INVALID_POSITION) {
			position = listOffset + itemId;

			// Snapshot of the bound service used by the pause, stop and reset cases.
			service = audioService;

			groupId = menuItem.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
				if (notificationMenuEnabled) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND_GROUP:
				if (alarmMenuEnabled) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_MENU_SHARE_GROUP:
				if (shareMenuEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem item2;

						item2 = playlist.getItem(position);

						if (item2 != null) {
							String text2;

							text2 = describeItem(item2);

							// An item with no description text falls back to the "listening to"
							// message with the app name.
							if (text2.length() == 0) {
								text2 = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));
							}

							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text2);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_TRACK_INFO_GROUP:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						if (item.getType().isLiveStream()) {
							// onPrepareDialog starts the fetch from pendingTrackItem, so it must
							// be set before showDialog. Both branches set it the same way, and
							// onPrepareDialog picks between ICY metadata and file tags by item
							// type.
							pendingTrackItem = item;
							showDialog(DIALOG_GET_TRACK_INFO);
						} else {
							pendingTrackItem = item;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				}
				break;
			case CONTEXT_MENU_RETRY_GROUP:
				if (playlist != null) {
					item = playlist.getItem(position);
					// Retry and cache differ only in the flag: true here and false below, both in
					// the downloadItem call and in the AUTOPLAY extra sent when the cache service
					// is not bound.
					if ((item != null) && (item.isCacheable()) && (!item.getType().isLiveStream())) {
						if (cacheService != null) {
							cacheService.downloadItem(item.getUri(), false, true);
						} else {
							//Only do this if the audio cache service isn't already running
							intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", true);

							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CACHE_GROUP:
				if (playlist != null) {
					item = playlist.getItem(position);
					if ((item != null) && (item.isCacheable()) && (!item.getType().isLiveStream())) {
						if (cacheService != null) {
							cacheService.downloadItem(item.getUri(), false, false);
						} else {
							//Only do this if the audio cache service isn't already running
							intent = new Intent("com.selrinex.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());
							intent.putExtra("com.selrinex.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
				if ((playlist != null) && (cacheService != null)) {
					item = playlist.getItem(position);

					if (item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case CONTEXT_MENU_PLAY_GROUP:
				playItemAt(position);
				break;
			case CONTEXT_MENU_PLAY_NOW_GROUP:
				playItemAt(position);
				break;
			case CONTEXT_MENU_PAUSE_GROUP:
				// Pause and stop act only on the current item of the playlist the service is
				// playing; any other row leaves playback alone.
				if ((service != null) && (playlist != null)) {
					boolean isThisPlaylist;

					isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

					if (isThisPlaylist && playlist.isCurrentIndex(position)) {
						service.syncPlaylist();
						service.setAutoPlay(false);

						Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());

						startService(pauseIntent);
					}
				}
				break;
			case CONTEXT_MENU_STOP_GROUP:
				if ((service != null) && (playlist != null)) {
					boolean isThisPlaylist;

					isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

					if (isThisPlaylist && playlist.isCurrentIndex(position)) {
						service.syncPlaylist();
						service.setAutoPlay(false);
						intent = new Intent(service.getStopAction(), null, this, service.getClass());

						startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_RESET_POSITION_GROUP:
				if ((service != null) && (playlist != null)) {
					boolean isThisPlaylist;
					boolean queued;

					isThisPlaylist = playlist.isSamePlaylist(service.getPlaylist());

					// Zeroing the stored bytes for the row's URI is done with or without the
					// playing item; the list is redrawn only when a cache service was available to
					// do it.
					if (isThisPlaylist && playlist.isCurrentIndex(position)) {
						//Stop playback before queueing the download
						service.syncPlaylist();
						service.setAutoPlay(false);

						service.resetPosition();

						if (cacheService != null) {
							cacheService.setBytes(playlist.getUri(position), 0);
						}

						queued = true;
					} else if (cacheService != null) {
						cacheService.setBytes(playlist.getUri(position), 0);

						queued = true;
					} else {
						queued = false;
					}

					//Refresh the ListView if the item was queued
					if (queued) {
						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_DELETE_GROUP:
				if (playlist != null) {
					item = playlist.getItem(position);

					if (item != null) {
						// Deletes through the bound cache service when present; otherwise a DELETE
						// intent starts AudioCacheService with the URI.
						if (cacheService != null) {
							cacheService.deleteItem(item.getUri());
						} else {
							//Only do this if the audio cache service isn't already running
							intent = new Intent("com.selrinex.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selrinex.extra.FROM_URI", item.getUri());

							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/* Displays various dialogs */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		ProgressDialog progressDialog;

		switch(id) {
		case ABOUT_DIALOG:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState can
			// read the scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cleared on both OK and cancel, so a recreated activity does not
							// reopen a dialog the user closed.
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
		case DIALOG_GET_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Stops the fetch and forgets the item so no result dialog follows; a cancel
					// with no task running leaves everything as it is.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingTrackItem = null;

						removeDialog(DIALOG_GET_TRACK_INFO);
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

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only when a result is ready to show; otherwise the views keep what
			// they last showed.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown or hidden together. For
				// example, an empty year sets all three year views to GONE.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (view != null) {
							//Restore the saved scroll position once the view is laid out
							view.post(new Runnable() {
								@Override
								public void run() {
									view.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Captured as final for the callbacks, which run after pendingTrackItem has been
			// cleared.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackItem = item;

					MetadataTask task;

					//Stream selected, so use ICY metadata
					task = new MetadataTask(new MetadataTask.MetadataListener() {

						@Override
						public void onMetadata(ShoutcastInfo info) {
							String crlf;

							//Dismiss the progress dialog
							removeDialog(DIALOG_GET_TRACK_INFO);

							pendingTrackItem = null;

							// A null result or ShoutcastInfo.empty() counts as no metadata,
							// leaving only the station title.
							if ((info != null) && (info != ShoutcastInfo.empty())) {
								//Set the dialog fields from the ICY metadata
								crlf = System.getProperty("line.separator");

								if (info.getSongTitle().length() > 0) {
									// The song goes below the station name after a blank line. For
									// example, "Station" and "Song" give "Station", an empty line
									// and then "Song".
									trackInfoTitle = item.getTitle() + crlf + crlf + info.getSongTitle();
								} else {
									trackInfoTitle = item.getTitle();
								}

								// A non-zero status reads as online; the following lines add the
								// listener counts and the bitrate, one per line.
								trackInfoShoutcast  = ((info.getStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + crlf;
								trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + crlf;
								trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + crlf;
								trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.getMaxListeners()) + crlf;
								trackInfoShoutcast += getString(R.string.metadata_bitrate, info.getBitrate());
							} else {
								//Leave the dialog fields empty, except for the title
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}

							// Streams carry no artist, album or year, so those sections are
							// hidden.
							trackInfoArtist= "";
							trackInfoAlbum = "";
							trackInfoYear = "";

							trackInfoDescription = item.getDescription();

							trackInfoScrollY = 0;

							// Set before showDialog, so onPrepareDialog fills the fields instead
							// of leaving the views unchanged.
							showingTrackInfo = true;

							// Cleared so a later cancel of the progress dialog does nothing.
							trackInfoTask = null;

							//Display the track info dialog
							showDialog(DIALOG_TRACK_INFO);
						}
					});

					trackInfoTask = task;

					task.execute(new String[]{item.getUri()});
				} else {
					pendingTrackItem = item;

					// One listener serves both the asset and the remote fetch, so both paths fill
					// the dialog the same way.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							//Dismiss progress dialog
							removeDialog(DIALOG_GET_TRACK_INFO);

							pendingTrackItem = null;

							//Set the dialog fields from the track metadata

							trackInfoTitle = item.getTitle();

							if (info != null) {
								trackInfoArtist= info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
							} else {
								trackInfoArtist= "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}

							trackInfoShoutcast = "";

							trackInfoDescription = item.getDescription();

							trackInfoScrollY = 0;

							showingTrackInfo = true;

							trackInfoTask = null;

							//Display the track info dialog
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask;

						assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String uri;
							String path;

							uri = item.getUri();

							//If the list is not from the root of the assets folder, the path also needs to be added
							path = (playlist != null) ? playlist.getFolder() : "Radio97392/radio_playlist_464585_378700_97392";

							if ((path != null) && (!"".equals(path))) {
								uri = path + "/" + uri;
							}

							// openFd throws IOException when the asset cannot be opened; the catch
							// then shows a dialog with only the title and description.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						} catch (IOException cause) {
							cause.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null) {
								// Posted so the progress dialog is removed and the info dialog
								// shown after onPrepareDialog has returned.
								uiHandler.post(new Runnable() {
									public void run() {
										//Dismiss the progress dialog
										removeDialog(DIALOG_GET_TRACK_INFO);

										pendingTrackItem = null;

										trackInfoTask = null;

										trackInfoTitle = item.getTitle();

										//Leave the dialog fields empty
										trackInfoArtist= "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";

										//Display the item's description, if any
										trackInfoDescription = item.getDescription();

										trackInfoScrollY = 0;

										showingTrackInfo = true;

										//Display the track info dialog
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask;

						remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;

						remoteTrackInfoTask.execute(new String[]{item.getUri()});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dismissed and a toast is shown, both deferred through the handler.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							//Dismiss the progress dialog
							removeDialog(DIALOG_GET_TRACK_INFO);

							Toast.makeText(Radio97392.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

	/** Returns true unless the device reports that it has no phone radio. */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
		// as having none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Asks the ringtone service to set the item at the given position as a ringtone, notification or alarm sound. */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selrinex.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.selrinex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; setAsSound only receives
	 * those three.
	 */
	private String getSoundTypeName(int type) {
		String name;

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
	 * Prefers the service's now-playing text plus a shareable URI of its current item, then a
	 * description of the shown playlist's current item, and otherwise the app name.
	 * onCreateOptionsMenu also calls it for the share provider, so that intent holds the text from
	 * the moment the menu was built.
	 */
	private Intent createShareIntent() {
		String text = "";

		if ((audioService != null) && (audioService.isActive())) {
			String nowPlaying = audioService.getNowPlayingText();

			// The "No Track" placeholder is not shared as a title.
			if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
				text = getString(R.string.listening_to, nowPlaying);
			}

			AudioItem item = audioService.getCurrentItem();

			if ((item != null) && (item.hasShareableUri())) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = describeItem(playlist.getCurrentItem());
		}

		String shareText = (text.length() == 0) ? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId)) : text;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}

	/** Builds the "listening to" text for an item: its title with details in parentheses, or its URI. */
	private String describeItem(AudioItem item) {
		String text;

		if (item != null) {
			text = item.getTitle();

			if ((text != null) && (text.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();

				if ((uri != null) && (uri.length() > 0)) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selrinex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selrinex.extra.PLAYER_TYPE", 3);
					startService(intent);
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
				if (isPlayingThisPlaylist()) {
					// isPlayingThisPlaylist is true only with a bound service, so audioService is
					// non-null here.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles from the saved or fallback mode, so any non-SEQUENTIAL value switches
				// back to SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
				// mode and toasting each new setting.
				switch (getRepeatMode()) {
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
		}
	}

	/** Shows the progress indicator on the refresh action, or defers it until the action exists. */
	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when the item is missing, so a pending spinner request is
	 * dropped.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/** Returns true if the complete cached file for the given URI exists. */
	private boolean cachedFileExists(String uri) {
		// Needs the bound cache service and a non-empty URI before asking it for the file path.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
	}

	/** Aligns a newly loaded playlist with the one held by the audio service and hands it to the service. */
	private void syncWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.resetSeed();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					//Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

					// An index of -1, meaning the item was not found, leaves the new playlist's
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so the list shows the same state.
				newPlaylist.setPlaybackState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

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
	 * LOADED and EXPANDED adopt the manager's playlist, apply the saved modes and sync it with the
	 * service; only LOADED requests a save, because an expansion already saves. NOT_LOADED falls
	 * back to expanding the playlist, and an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();

			if ("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the playlist held before the replacement below. No service, or a
				// service playing another playlist, means the service is not given the new list
				// here.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				// The saved modes override whatever the loaded file contains.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio97392_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncWithService(playlist);
					refreshListView(getListView());
					requestPlaylistSave();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}

					updateNowPlaying();

					//Start a timer that alternates between showing/hiding the time text
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that is missing or past its maximum age is rebuilt by
				// expansion.
				expandPlaylist();
			} else if ("com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Radio97392_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncWithService(playlist);
					refreshListView(getListView());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}

				// Hides the spinner even when the manager had no playlist to hand over.
				hideRefreshProgress();
			} else if (!"com.selrinex.Radio97392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selrinex.Radio97392.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; valueOf throws for an
				// unknown name, and a missing status is ignored.
				String status = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");

				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	/**** Now playing Bar ****/
	private AudioService audioService;
	/**
	 * Non-null only while registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioReceiver;

	private boolean cacheBound;

	//Reference to the audio cache service, if it's running as a standalone service
	private AudioCacheService cacheService;

	/**Media Controls**/
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast statusToast = null;

	private PlaylistManagerReceiver playlistReceiver;

	private boolean serviceBound;
	/**
	 * True from the bind request in onStart or playItemAt until onStop, so onStart does not bind
	 * twice.
	 */
	private boolean serviceStarted;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The text is stored in statusText even when the view is missing, so it can be saved, restored
	 * and compared with the no_track placeholder.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * On connect, syncs the controls, starts the blink if this playlist is paused, and then
	 * settles which playlist object the service uses before trying the first-load auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection(){

		/**
		 * Called when we are connected to the service. The binder gives us
		 * a handle to the service itself.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			audioService = (AudioService) ((ServiceBinder) service).getService();
			serviceBound = true;

			updateNowPlaying();

			//Start a timer that alternates between showing/hiding the time text
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			/*Set the playlist used for playback*/
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist;

				servicePlaylist = audioService.getPlaylist();

				/*If the service has a playlist, adopt it when it is the same as the
				current one; otherwise hand the current playlist to the service*/
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setAutoPlay(false);
				}

				//Start playback on a fresh launch
				if (initialLoad) {
					// A fresh launch starts item 0 once, unless playback of this playlist is
					// underway, and initialLoad is cleared so refreshListView does not start it again.
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThisPlaylist()))) {
						playItemAt(0);
					}

					initialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Keeps the service reference used by CacheSyncTask, cachedFileExists and the
		// cache-related context menu cases.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			cacheBound = true;

			cacheService.requestItem("Radio97392_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMs) {
		Intent intent = new Intent("com.selrinex.Radio97392.PlaylistManager.action.LOAD", null, this, Radio97392_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97392_playlist.json");
		intent.putExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * The playlist is parked in the manager's static slot before the service starts, so the
	 * manager finds it when it handles SAVE.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.selrinex.Radio97392.PlaylistManager.action.SAVE", null, this, Radio97392_PlaylistManager.class);
		intent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", "Radio97392_playlist.json");

		//Have to store the current playlist temporarily,
		//because circular dependencies would result if it was embedded in the intent
		Radio97392_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Looked up in onCreate and again lazily in updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last title given to setTrackTitle; saved in the bundle and compared with the no_track
	 * string.
	 */
	private String statusText;

	/** Updates the Play/Pause buttons and the track title and time */
	private void updateNowPlaying() {
		/*Synchronize to the current audio service state only if it is playing this list*/
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}

				//Update the current time text field
				if ((audioService.isPlaying()) && (currentTimeView != null)) {
					// Removing first keeps a single progressUpdater chain on this view instead of
					// adding a second one on each call.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			//Sync player buttons with the current MediaPlayer state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates the Play/Pause buttons
	 * @param playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// When both buttons are found, exactly one is visible: pause only while this playlist is
		// playing, play otherwise. For example, if the service is playing another playlist, play
		// is shown.
		boolean playingThisPlaylist;

		playingThisPlaylist = ((playing) && (isPlayingThisPlaylist()));

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisPlaylist) {
				//Show the pause button only if playing is underway
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
