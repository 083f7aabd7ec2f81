/*
 * Shows a radio playlist as a list and controls playback through a bound audio service, which it
 * calls directly and also sends start intents to. The playlist is either built straight from
 * resource arrays in onCreate or, when it is expandable, produced by a separate playlist manager
 * service. That service's LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts install the playlist,
 * sync it into the audio service and refresh the list. onStart binds the audio service and
 * registers three receivers, and onStop releases them, so service state reaches the screen only
 * between those calls, through AudioServiceReceiver, which updates the title, time, buttons and a
 * blinking pause indicator. Long-pressing a row offers track info, which an async task fetches
 * behind progress dialog 3 and dialog 2 then shows, plus ringtone and share actions. The track
 * info fields and several flags go into the instance bundle, so a recreated activity picks up
 * where it left off.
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

public class Radio94846
        extends SherlockListActivity
        implements View.OnClickListener
{
	/**
	 * Static, so one resolver serves every instance; onCreate uses it to resolve the "list" theme
	 * when it sets up the action bar.
	 */
	private static ThemeHelper.ThemeResolver themeHelper = new ThemeHelper.ThemeResolver();
	/**
	 * Cancelled and cleared in onStop, so a running cache sync does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper.getThemeId only while it still
	 * holds -1, and the share and menu texts pass it to ThemeHelper.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Playlist behind the list. onCreate builds it from resources, or the playlist manager
	 * receiver replaces it when a load or expand finishes. It can be null until then, which is why
	 * nearly every use checks it first.
	 */
	private Playlist currentPlaylist;
	private static boolean isFirstLaunch = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTitleText. It is saved under "StatusText" and compared with the
	 * no_track string to decide whether a stop or an empty update blanks the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast instead
	 * of creating another.
	 */
	private Toast toast = null;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; audioService
	 * itself is kept until onDestroy.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, so onStart does not bind a second time while a bind is still
	 * pending; onStop clears it only after a completed bind.
	 */
	private boolean serviceBinding = false;
	/**
	 * Set by onRetainNonConfigurationInstance during a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Ringtone, notification and alarm entries are added to the context menu only when their flag
	 * is set; sharing is the only one on by default.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls the share action provider in the options menu; when false, onCreateOptionsMenu
	 * removes the share item.
	 */
	private boolean shareMenuEnabled = false;
	/**
	 * True when the playlist has to be built by the playlist manager service instead of directly
	 * from resources. It decides whether onRestart reloads and onStop saves, and it is kept in the
	 * instance bundle.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Visibility for the next blink tick; blinkHelper shows the time view when it is true and
	 * hides it when false, then flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Main-thread handler that the track info fallback paths post to, so their dialog changes run
	 * after the current onPrepareDialog call returns.
	 */
	private final Handler handler = new android.os.Handler();
	/**
	 * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll view's position from it.
	 */
	private View trackInfoView;
	/**
	 * True from the moment a fetch delivers its result until dialog 2 is closed with OK or
	 * cancelled; it is saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * True only when onCreate ran without saved state; refreshList or onServiceConnected clears it
	 * after deciding whether to start track 0.
	 */
	private boolean needsInitialLoad;
	/**
	 * Track whose info is being fetched while dialog 3 is up. It is saved as a parcelable under
	 * "GettingTrackInfo" so a recreated activity repeats the request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when dialog 3 is cancelled or the activity is
	 * destroyed, and cleared by each listener when it finishes.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Added to a list position to get the playlist index, both in onListItemClick and in the
	 * context menu handlers.
	 */
	private int listOffset;
	/**
	 * Display rotation recorded in onCreate; it stays -1 when no default display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * The refresh action item. It is null before onCreateOptionsMenu runs or when the refresh
	 * action is removed, and showLoadingIndicator swaps its action view for a spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
	 * spinner once the refresh item is there; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, and
	 * it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state taken from the bundle in onRestoreInstanceState or in onSaveInstanceState;
	 * onResume applies it once and then clears it.
	 */
	private Parcelable savedListState;
	/**
	 * Texts shown by dialog 2. A null or empty artist, album, year, stream-info or description
	 * field hides that whole section, and an empty title shows track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog 2 description. It is read in onSaveInstanceState, reset to 0
	 * by each new fetch, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Connection to the audio service. On connect it reconciles which playlist object the activity
	 * and the service share, then may start the first track on a fresh launch.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder binder)
		{
			// The binder must be a ServiceBinder; any other binder makes this cast throw
			// ClassCastException.
			audioService = (AudioService) ( (ServiceBinder) binder ).getService();
			serviceBound = true;
			updateNowPlaying();
			// Paused playback of this playlist is shown by a blinking time view, which needs
			// restarting because onStop halted the blink timer.
			if ( audioService != null && isPlayingCurrentPlaylist()
			     && audioService.getState() == AudioService.PlaybackState.Paused )
			{
				if ( blinkHelper != null ) {
					blinkHelper.start();
				}
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's instance. Otherwise it pushes its own, so in both cases the two
			// sides end up sharing one playlist.
			if ( currentPlaylist != null && audioService != null )
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if ( svcPlaylist != null && svcPlaylist.size() != 0 )
				{
					if ( currentPlaylist.matches( svcPlaylist ) )
					{
						// From here on, the activity and the service hold the same Playlist
						// object, so an index or mode change made through either one is seen by
						// both, and the adapter is pointed at it as well.
						currentPlaylist = svcPlaylist;
						audioService.syncPlaylist();
						audioService.setAutoPlay( false );
						Radio94846 activity = Radio94846.this;
						PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( svcPlaylist );
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it receives the activity's
					// playlist, with the same sync and autoplay steps that playTrackAt uses.
					audioService.setPlaylist( currentPlaylist );
					audioService.syncPlaylist();
					audioService.setAutoPlay( false );
				}
				// Only a fresh launch starts track 0, and only once and by the rule of refreshList,
				// so later reconnects leave playback alone. If the playlist has not arrived yet, the
				// flag stays set and refreshList decides once it does.
				if ( needsInitialLoad )
				{
					// Track 0 starts when the service is stopped, or when it is paused on a
					// different playlist. A service paused on this same playlist keeps its track,
					// so a paused station survives a relaunch.
					if ( audioService.isStopped() || ( audioService.isPaused() && ! currentPlaylist.isSamePlaylist( audioService.getPlaylist() ) ) ) {
						playTrackAt(0);
					}
					needsInitialLoad = false;
				}
			}
		}


		@Override
		public final void onServiceDisconnected( final ComponentName name )
		{
			// Only the bound flag is cleared; audioService still points at the old service until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};
	/**
	 * Fields for the cache service connection; cacheLoadTask is dropped when that service
	 * disconnects.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheLoadTask cacheLoadTask;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
		                                     final IBinder binder)
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).getService();
			cacheServiceBound = true;
			// On connect, the cache service is immediately asked for its cache item, before
			// anything else uses it.
			audioCacheService.requestItem("Radio94846_cache.dat");
		}


		@Override
		public final void onServiceDisconnected( final ComponentName name )
		{
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Builds the controls, action bar and context menu, restores the saved track-info and menu
	 * flags, then obtains the playlist. When the playlist manager is idle, it either sends a load
	 * request (expandable playlist) or builds the playlist from resources and fills the list at
	 * once. When the manager is busy, it waits for that work's broadcast.
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		// The layout must provide the list, a music_controls ViewStub and contentLayout; the stub
		// is replaced by the radio controls.
		setContentView(R.layout.audio_list);
		ViewStub stub = ( (ViewStub) findViewById( R.id.music_controls ));
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			// With NO_ID as the inflated ID, the inflated controls keep their own IDs from
			// radio_controls, so the play, pause, stop and track_title lookups below find them.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if ( controls == null )
			{
				// If inflation yields no view, the stub is hidden, and each button lookup below
				// simply finds nothing.
				stub.setVisibility( View.GONE );
			}
			else
			{
				TextView textView = (TextView)controls.findViewById( R.id.track_title );
				if ( textView != null )
				{
					try
					{
						// A parse failure is swallowed, which leaves the title in its default
						// layout color.
						textView.setTextColor( ColorParser.parse("#bebebe") );
					}
					catch ( IllegalArgumentException e ) {}
				}
			}
		}
		// Buttons are looked up only when not already cached, and this activity handles their
		// clicks in onClick, which tells them apart by view ID.
		if ( this.playButton == null ) {
			this.playButton = (ImageButton)findViewById( R.id.play );
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener( this );
		}
		if ( this.pauseButton == null ) {
			this.pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener( this );
		}
		if ( this.stopButton == null ) {
			this.stopButton = (ImageButton)findViewById( R.id.stop );
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener( this );
		}
		if ( this.themeColor == -1 )
		{
			this.themeColor = ThemeHelper.getThemeId( this );
		}
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
		{
			ThemeHelper.setupActionBar( actionBar, false, themeHelper.resolve(this, "list") );
			ThemeHelper.applyTheme( Radio94846.this, actionBar, this.themeColor );
		}
		ListView listView = getListView();
		// Makes a long press on a row call onCreateContextMenu with that row's
		// AdapterContextMenuInfo.
		registerForContextMenu( listView );
		boolean trackInfo = false;
		if ( savedInstanceState != null )
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing, or a fetch that was pending, makes the load below request
			// a maximum age of 0 instead of one day.
			if ( this.showingTrackInfo || ( this.pendingTrackItem != null ) ) {
				trackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// 0 when the key is missing, which happens when dialog 2 was not showing at save time.
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if ( this.statusText != null ) {
				setTitleText( this.statusText );
			}
			this.startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a launch without saved state may start playback automatically; a rotation or other
		// recreation leaves the service alone.
		this.needsInitialLoad = (savedInstanceState == null);
		// When the playlist manager is idle, this activity starts the work itself. When it is
		// already loading or expanding, that work's broadcast will deliver the playlist, so the
		// else branch only restores flags and the spinner.
		if ( ! Radio94846_PlaylistManager.isLoadingOrExpanding(this) )
		{
			this.playlistIsExpandable =
				Playlist.isExpandable
					(
						this,
						R.array.Radio94846_track_types,
						R.array.Radio94846_track_files
					);
			if ( this.playlistIsExpandable )
			{
				this.needRefreshAction = true;
				// 1000 * 3600 * 24 = 86,400,000 ms, one day; the int product stays below
				// 2,147,483,647 before it widens to long.
				long maxAgeMillis = 1000 * 3600 * 24;
				if ( this.showingTrackInfo || trackInfo ) {
					maxAgeMillis = 0L;
				}
				// Sends LOAD to the manager; the answer arrives as PLAYLIST_LOADED or as
				// PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown immediately, so no manager broadcast is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				String audioFolder = "Radio94846/radio_playlist_464585_378700_94846";
				this.currentPlaylist =
					builder.setFolder( audioFolder )
						.setResources
							(
								this,
								R.array.Radio94846_track_files,
								R.array.Radio94846_track_titles,
								R.array.Radio94846_track_descriptions,
								R.array.Radio94846_track_types
							)
						.setLoadMode( Playlist.LoadMode.AUTOMATIC )
						.setShuffleMode( getShuffleMode() )
						.setRepeatMode( Playlist.RepeatMode.OFF )
						.setOwner( getClass().getName() )
						.build();
				refreshList( listView );
			}
		}
		else
		{
			// On recreation the restored flags are kept as they are; only a fresh launch
			// recomputes expandability and the refresh action.
			if ( savedInstanceState == null )
			{
				this.playlistIsExpandable =
					Playlist.isExpandable
						(
							this,
							R.array.Radio94846_track_types,
							R.array.Radio94846_track_files
						);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if ( Radio94846_PlaylistManager.isExpanding(this) ) {
				showLoadingIndicator();
			}
		}
		// Lets the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LifecycleHelper.onCreate( this, (LinearLayout) findViewById(R.id.contentLayout) );
		ActivityHelper.init( this );
		WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Binds the audio service if it is neither bound nor binding, registers the three receivers
	 * that are still null, and refreshes the now-playing display.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart( this );
		ThemeHelper.applyActionBarTheme( getSupportActionBar(), this.themeColor );
		// Play mode is re-read from preferences on each start, so a change made elsewhere takes
		// effect when the activity returns.
		this.playerType = PodcastPreferences.getPlayMode( this );
		if ( ( ! serviceBound ) && ( ! serviceBinding ) )
		{
			this.serviceBinding = true;
			Intent intent =
				new Intent
					(
						"com.selrinex.audio.action.START",
						null,
						this,
						AudioService.class
					);
			// Player type 3 is the same value that onClick sends with its play intent.
			intent.putExtra( "com.selrinex.extra.PLAYER_TYPE", 3 );
			// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
			// completes the state that depends on it.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets it back to null, so one onStart and onStop pair registers each receiver exactly
		// once.
		if ( this.audioServiceReceiver == null )
		{
			// Broadcasts from the audio service. AudioServiceReceiver acts on them only while the
			// service is playing this activity's playlist.
			IntentFilter filter = new IntentFilter( "com.selrinex.broadcast.STATE_CHANGED" );
			filter.addAction( "com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.selrinex.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.selrinex.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.selrinex.broadcast.ERROR" );
			filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver = new AudioServiceReceiver();
			if ( this.audioServiceReceiver != null ) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if ( this.setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.selrinex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrinex.SetRingtoneService.ERROR");
			filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if ( this.setRingtoneReceiver != null ) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if ( this.playlistManagerReceiver == null )
		{
			// Results of the playlist manager's load, save and expand work;
			// PlaylistManagerReceiver turns them into a new currentPlaylist or into spinner
			// changes.
			IntentFilter filter =
				new IntentFilter("com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction( "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.selrinex.Radio94846.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( this.playlistManagerReceiver != null ) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Without a connected service this returns at once; onServiceConnected repeats it once the
		// bind completes.
		updateNowPlaying();
	}


	/**
	 * Only an expandable playlist is reconciled with the manager on restart. An EXPANDED status
	 * triggers a fresh expansion, SAVED loads the file with a one-day age limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( this.playlistIsExpandable )
		{
			LifecycleHelper.onRestart();
			PlaylistStatus status = Radio94846_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED ) {
				long maxAgeMillis = 1000 * 3600 * 24;
				loadPlaylist(maxAgeMillis);
			}
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// The list position from the bundle is applied once here, after the list has its adapter,
		// and is then cleared so later resumes keep the user's scroll.
		if ( this.savedListState != null )
		{
			ListView list = getListView();
			list.onRestoreInstanceState( this.savedListState );
			this.savedListState = null;
		}
		LifecycleHelper.onResume( this );
	}


	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed( this );
		super.onBackPressed();
	}


	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause( this );
		super.onPause();
		// Saves the list position, and the player state and track when a playlist exists, on every
		// pause; refreshList reads them back.
		savePlaylistState();
		this.retainingInstance = false;
	}


	@Override
	protected void onUserLeaveHint()
	{
		AudioService svc = this.audioService;
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding, in
		// which case its own work writes the file.
		if ( this.playlistIsExpandable && ( ! Radio94846_PlaylistManager.isSavingOrExpanding(this)) ) {
			savePlaylist();
		}
		if ( this.cacheSyncTask != null )
		{
			this.cacheSyncTask.cancel( true );
			this.cacheSyncTask = null;
		}
		if ( this.serviceBound )
		{
			// Only a completed bind is undone here; serviceBinding is reset with it so the next
			// onStart binds again.
			unbindService( this.audioServiceConnection );
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if ( this.audioServiceReceiver != null )
		{
			unregisterReceiver( this.audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( this.setRingtoneReceiver != null )
		{
			unregisterReceiver( this.setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( this.playlistManagerReceiver != null )
		{
			unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}
		// Restarted by onServiceConnected after the next onStart rebinds: the blinking if still
		// paused, the progress updates if playing.
		if ( this.blinkHelper != null ) {
			this.blinkHelper.stop();
		}
		// Blinking may have left the time view invisible, so it is shown again. progressUpdater is
		// removed from both views because it can be posted on either one.
		if ( this.currentTimeView != null )
		{
			this.currentTimeView.setVisibility( View.VISIBLE );
			this.currentTimeView.removeCallbacks( progressUpdater );
		}
		if ( this.seekBar != null ) {
			this.seekBar.removeCallbacks( progressUpdater );
		}
		// Clearing titleView makes the next updateNowPlaying write the service's text, since that
		// method sets the title only while titleView is null.
		this.titleView = null;
		this.seekBar = null;
		hideLoadingIndicator();
		LifecycleHelper.onStop( this );
	}


	/**
	 * Releases what lives until destruction: the track info fetch, the pending item, the service
	 * reference and the album art drawables.
	 */
	@Override
	protected void onDestroy ()
	{
		LifecycleHelper.onDestroy( this );
		super.onDestroy();
		AudioService svc = this.audioService;
		// Cancelling the fetch and dropping the pending item keeps a late result from reaching a
		// destroyed activity's dialogs.
		if ( this.trackInfoTask != null )
		{
			this.trackInfoTask.cancel( true );
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		if ( this.albumArtView != null )
		{
			this.albumArtView.setImageDrawable( null );
			albumArtView.setBackgroundDrawable( null );
			this.albumArtView = null;
		}
	}


	@Override
	public Object onRetainNonConfigurationInstance ()
	{
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}


	/**
	 * Saves the list state, the pending or showing track info and its texts, and the menu and
	 * playlist flags, all under the keys that onCreate reads.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// The list state also goes into savedListState, so if the activity is resumed without
		// being recreated, onResume applies it as well.
		this.savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.savedListState);
		if ( this.pendingTrackItem != null )
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Scroll is captured only while dialog 2 is up; otherwise no TrackInfoScrollY key is
		// written and onCreate reads 0.
		if ( this.showingTrackInfo && this.trackInfoView != null )
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if ( view != null )
			{
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}


	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		this.savedListState = savedInstanceState.getParcelable("listState");
	}


	/**
	 * Starts a full rebuild. An empty playlist holding only folder, modes and owner is handed to
	 * the manager as current, then EXPAND is sent with the four resource array IDs. The manager
	 * fills and saves the playlist and replies with PLAYLIST_EXPANDED or an ERROR carrying
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent =
			new Intent
				(
						"com.selrinex.Radio94846.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio94846_PlaylistManager.class
				);
		Playlist currentPlaylist =
			new Playlist.PlaylistBuilder(this)
				.setFolder("Radio94846/radio_playlist_464585_378700_94846")
				.setLoadMode(Playlist.LoadMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if ( currentPlaylist != null )
		{
			// The manager takes the playlist through this static setter, not through the intent,
			// so it must be set before startService.
			Radio94846_PlaylistManager.setCurrentPlaylist( currentPlaylist );
			intent.putExtra( "com.selrinex.PlaylistManager.extra.FILES_RES_ID",
			                 R.array.Radio94846_track_files );
			intent.putExtra( "com.selrinex.PlaylistManager.extra.TITLES_RES_ID",
			                 R.array.Radio94846_track_titles );
			intent.putExtra( "com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			                 R.array.Radio94846_track_descriptions );
			intent.putExtra( "com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			                 R.array.Radio94846_track_types );
			intent.putExtra( "com.selrinex.PlaylistManager.extra.FILENAME",
			                 "Radio94846_playlist.json" );
			// Asks the manager to save the result right after expanding, which is what a later
			// SAVED status on restart relies on.
			intent.putExtra( "com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( intent );
			showLoadingIndicator();
		}
		else
		{
			// If the builder gives nothing, the user is told and the list is redrawn with whatever
			// playlist it already had.
			Toast.makeText
				(
					this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG
				).show();
			refreshList( getListView() );
		}
	}


	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * position saved by savePlaylistState (row 0, offset 0 when none is saved). On a fresh launch
	 * with both playlist and service available, it may also start track 0.
	 */
	private void refreshList( ListView list )
	{
		if ( list != null )
		{
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if ( adapter == null )
			{
				adapter =
					new PlaylistAdapter
						(
							this,
							this.currentPlaylist,
							R.layout.audio_list_row_radio94846
						);
				setListAdapter( adapter);
			}
			else
			{
				adapter = (PlaylistAdapter)getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist( this.currentPlaylist );
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null )
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// Example: saved listIndex 5 and listTop -12 put row 5 twelve pixels above the top
				// edge, just as it was when it was saved.
				getListView().setSelectionFromTop(index, top);
			}
			// When the service has not connected yet, the flag stays set and onServiceConnected
			// makes the same decision later.
			if ( this.needsInitialLoad && this.currentPlaylist != null && this.audioService != null )
			{
				boolean isCurrent =
					this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
				if ( this.audioService.isStopped() || ( this.audioService.isPaused() && ! isCurrent ) ) {
					playTrackAt(0);
				}
				this.needsInitialLoad = false;
			}
		}
	}


	/**
	 * Starts playback at a playlist index. It moves the playlist's current index, hands the
	 * playlist to the service and sends the play action with TRACK_INDEX. It then refreshes the
	 * title at once if bound, or binds with the same intent if not.
	 */
	private void playTrackAt(int index)
	{
		if ( this.currentPlaylist != null ) {
			this.currentPlaylist.setCurrentIndex(index);
		}
		// The item comes from the list adapter, so the adapter must already be set. A null item
		// sends nothing, but the playlist index has already moved.
		AudioItem selected =
			(AudioItem)getListAdapter().getItem(index);
		if ( selected != null && this.audioService != null )
		{
			this.audioService.setPlaylist( this.currentPlaylist );
			this.audioService.syncPlaylist();
			this.audioService.setAutoPlay( false );
			AudioService svc = this.audioService;
			Intent playIntent =
				new Intent
					(
						svc.getPlayAction(),
						null,
						this,
						svc.getClass()
					);
			playIntent.putExtra( "com.selrinex.extra.TRACK_INDEX", index );
			startService( playIntent );
			// A null titleView makes updateNowPlaying write the new track's text instead of
			// keeping the old title.
			this.titleView = null;
			if ( ! this.serviceBound )
			{
				// The play intent doubles as the bind intent, so the service gets the connection
				// and onServiceConnected updates the screen.
				this.serviceBinding = true;
				bindService
					(
						playIntent,
						this.audioServiceConnection,
						BIND_AUTO_CREATE
					);
			}
			else {
				updateNowPlaying();
			}
		}
	}


	@Override
	protected void onListItemClick
		(
			ListView l,
			View v,
			int position,
			long id)
	{
		// The list position is shifted by listOffset, and a negative result plays nothing.
		int pos = position + this.listOffset;
		if ( pos >= 0 ) {
			playTrackAt( pos );
		}
		super.onListItemClick( l, v, position, id);
	}


	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE, where getRepeatMode reads it. A toast appears only for a non-empty message, and
	 * the menu items pass null, so they change the mode silently.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String msg )
	{
		if ( this.audioService != null ) {
			this.audioService.setRepeatMode( mode );
		}
		if ( this.currentPlaylist != null ) {
			this.currentPlaylist.setRepeatMode( mode );
		}
		SharedPreferences prefs =
			getSharedPreferences
				(
					"com.selrinex.AudioActivity",
					0
				);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString
					(
						"REPEAT_MODE",
						mode.name()
					);
				editor.commit();
			}
		}
		if ( ( msg != null ) && ( msg.length() > 0 ) ) {
			showToast( msg );
		}
	}


	/**
	 * Applies shuffle to this playlist and to the service's playlist, which may be the same
	 * object, and stores it under PLAYLIST_MODE. getShuffleMode does not read that key; it asks
	 * the playlist, then the service.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String msg )
	{
		if ( this.currentPlaylist != null ) {
			this.currentPlaylist.setShuffleMode( mode );
		}
		Playlist svcPlaylist = null;
		if ( audioService != null )
		{
			svcPlaylist = audioService.getPlaylist();
		}
		if ( svcPlaylist != null )
		{
			svcPlaylist.setShuffleMode( mode );
		}
		SharedPreferences prefs =
			getSharedPreferences
				(
					"com.selrinex.AudioActivity",
					0
				);
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString
					(
						"PLAYLIST_MODE",
						mode.name()
					);
				editor.commit();
			}
		}
		if ( ( msg != null ) && ( msg.length() > 0 ) ) {
			showToast( msg );
		}
	}


	/**
	 * Result precedence: the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists, so a fresh onCreate with no service builds sequentially.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		if ( playlistMode == null )
		{
			if ( this.currentPlaylist != null ) {
				playlistMode = this.currentPlaylist.getShuffleMode();
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}


	// The repeat mode that setRepeatMode saved, OFF when none is.
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
		// name.
		return Playlist.RepeatMode.valueOf( getSharedPreferences( "com.selrinex.AudioActivity", MODE_PRIVATE ).getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
	}


	/**
	 * Stores the first visible row and its pixel offset, so refreshList can restore the exact
	 * scroll. Example: row 5 scrolled 12 px off the top stores 5 and -12; an empty list stores 0
	 * and 0.
	 */
	private void savePlaylistState()
	{
		int lastListIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int lastListOffset = ( child == null ? 0 : child.getTop() );
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putInt("listIndex", lastListIndex);
				editor.putInt("listTop", lastListOffset);
				// Player state and current track are written only when a playlist exists;
				// otherwise the earlier values stay in the preferences.
				if ( this.currentPlaylist != null )
				{
					editor.putString
						(
							"playerState",
							this.currentPlaylist.getPlayerState().name()
						);
					editor.putInt
						(
							"currentTrack",
							this.currentPlaylist.getCurrentIndex()
						);
				}
				editor.commit();
			}
		}
	}


	/**
	 * Inflates the radio menu, then the default menu. It keeps share only with shareMenuEnabled,
	 * and keeps refresh only with needRefreshAction, remembering that item so the loading spinner
	 * can replace it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, menu );
		if ( this.shareMenuEnabled )
		{
			MenuItem menuItem = menu.findItem( R.id.share );
			if ( menuItem != null )
			{
				ShareActionProvider actionProvider = (ShareActionProvider)menuItem.getActionProvider();
				if ( actionProvider != null )
				{
					// The share provider keeps its chosen-target history in share_history.xml, and
					// its intent is built once when the menu is created.
					actionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					actionProvider.setShareIntent( shareIntent );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		inflater.inflate( R.menu.default_options_menu, menu );
		if ( this.needRefreshAction )
		{
			this.refreshMenuItem = menu.findItem( R.id.refresh );
			// A spinner requested before the menu existed is shown now that the refresh item is
			// available.
			if ( this.startProgressWhenReady ) {
				showLoadingIndicator();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menu );
	}


	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}


	@Override
	public boolean onOptionsItemSelected
		(
			MenuItem item
		)
	{
		// Items handled here set processed. Items left unprocessed go on to
		// ThemeHelper.handleOptionsItem and then to the superclass.
		Playlist.RepeatMode repeatMode = null;
		boolean processed = false;
		switch ( item.getItemId() )
		{
			case R.id.stop:
				if ( this.audioService != null )
				{
					Intent intent =
						new Intent
							(
								this.audioService.getStopAction(),
								null,
								this,
								this.audioService.getClass()
							);
					startService( intent );
				}
				processed = true;
				break;
			case R.id.refresh:
				// Refresh first saves the list position, then rebuilds the playlist from resources
				// through the manager; the position is restored when refreshList runs after
				// PLAYLIST_EXPANDED.
				savePlaylistState();
				expandPlaylist();
				processed = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity( shareIntent );
				processed = true;
				break;
			// The shuffle cases leave processed false, so after the mode changes, the item also
			// reaches ThemeHelper and the superclass.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String msg = null;
				setShuffleMode( shuffleMode, msg );
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				msg = null;
				setShuffleMode( shuffleMode, msg );
				break;
			// Repeat changes need a playlist; without one the item is not processed here and falls
			// through.
			case R.id.repeat_mode_off:
				if (this.currentPlaylist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					msg = null;
					setRepeatMode( repeatMode, msg );
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.currentPlaylist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					msg = null;
					setRepeatMode( repeatMode, msg );
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.currentPlaylist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					msg = null;
					setRepeatMode( repeatMode, msg );
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				if ( this.currentPlaylist != null ) {
					AudioService svc = this.audioService;
				}
				Toast.makeText( this, R.string.no_current_track,
				                Toast.LENGTH_LONG ).show();
				processed = true;
				break;
		}
		return processed
			       || ThemeHelper.handleOptionsItem( this, item )
			       || super.onOptionsItemSelected(item);
	}


	/**
	 * True only when the service is connected, a playlist exists and the service holds this same
	 * playlist. The receiver, the controls and the prev and next buttons all use this test to
	 * decide whether service state belongs to this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ( this.audioService != null ) && ( this.currentPlaylist != null )
			       && this.currentPlaylist.isSamePlaylist( this.audioService.getPlaylist() );
	}


	/**
	 * Builds the row menu. Each entry's item ID is the list position and its group ID names the
	 * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected adds
	 * listOffset back and switches on the group.
	 */
	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		View view,
		android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu( menu, view, menuInfo );
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Example: a long press on list row 2 with listOffset 0 selects playlist index 2; an index
		// outside the playlist adds no entries at all.
		int selectedPosition = info.position + this.listOffset;
		if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(selectedPosition)))
		{
			AudioItem selectedTrack = this.currentPlaylist.getItem(selectedPosition);
			if ( selectedTrack != null )
			{
				menu.setHeaderTitle(selectedTrack.getTitle());
				menu.add
					(
						6,
						info.position,
						0,
						R.string.audio_context_menu_track_info
					);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone service, so a device without telephony gets
			// only notification, alarm and share.
			if ( ( this.ringtoneEnabled ) && ( hasPhoneService() ) )
			{
				menu.add
					(
						1,
						info.position,
						0,
						R.string.audio_context_menu_ringtone
					);
			}
			if ( this.notificationEnabled )
			{
				menu.add
					(
						2,
						info.position,
						0,
						R.string.audio_context_menu_notification_sound
					);
			}
			if ( this.alarmEnabled )
			{
				menu.add
					(
						3,
						info.position,
						0,
						R.string.audio_context_menu_alarm_sound
					);
			}
			if ( this.shareEnabled )
			{
				menu.add
					(
						4,
						info.position,
						0,
						R.string.audio_context_menu_share
					);
			}
		}
	}


	/**
	 * Dispatches a context menu choice by group ID, using item ID plus listOffset as the playlist
	 * index. Every known group reports handled even when its checks skip the action; unknown
	 * groups and item ID -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected
		(
			android.view.MenuItem item
		)
	{
		boolean processed = true;
		if ( item.getItemId() != -1)
		{
			int selectedPosition = item.getItemId() + this.listOffset;
			switch ( item.getGroupId() )
			{
				case 1:
					if ( this.ringtoneEnabled ) {
						setAsRingtone( selectedPosition, RingtoneManager.TYPE_RINGTONE );
					}
					break;
				case 2:
					if ( this.notificationEnabled ) {
						setAsRingtone( selectedPosition, RingtoneManager.TYPE_NOTIFICATION );
					}
					break;
				case 3:
					if ( this.alarmEnabled ) {
						setAsRingtone( selectedPosition, RingtoneManager.TYPE_ALARM );
					}
					break;
				case 4:
					if ( this.shareEnabled )
					{
						// Share sends plain text built by describeTrack; a missing item or
						// playlist shows an error toast, and in that case no intent is started.
						Intent intent = null;
						String message;
						if ( this.currentPlaylist != null )
						{
							AudioItem selectedTrack =
								this.currentPlaylist.getItem( selectedPosition );
							if ( selectedTrack != null )
							{
								message = describeTrack( selectedTrack );
								// An empty description falls back to the listening_to message with
								// the app name.
								if ( message.length() == 0 )
								{
									message =
										getString
											(
												R.string.listening_to,
												ThemeHelper.getAppName(this, this.themeColor)
											);
								}
								intent = new Intent( Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, message );
							}
							else
							{
								Toast.makeText
									(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
									).show();
							}
						}
						else
						{
							Toast.makeText
								(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG
								).show();
						}
						if ( intent != null ) {
							startActivity( intent );
						}
					}
					break;
				case 6:
					if ( this.currentPlaylist != null )
					{
						AudioItem selectedTrack =
							this.currentPlaylist.getItem( selectedPosition );
						if ( selectedTrack != null )
						{
							selectedTrack.getType().isLiveStream();
							// Setting the pending item before showDialog(3) matters, because
							// onPrepareDialog for dialog 3 reads it to start the fetch.
							this.pendingTrackItem = selectedTrack;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download a cacheable, non-live track, with and without
				// autoplay. They call the bound cache service directly when it is there and
				// otherwise send a DOWNLOAD intent to start it.
				case 11:
					if ( this.currentPlaylist != null )
					{
						AudioItem selectedTrack =
							this.currentPlaylist.getItem( selectedPosition );
						if ( ( selectedTrack != null ) && ( selectedTrack.isCacheable() )
						     && ( ! selectedTrack.getType().isLiveStream() ) )
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.downloadItem( selectedTrack.getUri(), false, true );
							}
							else
							{
								Intent cacheIntent =
									new Intent
										(
											"com.selrinex.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
								cacheIntent.putExtra( "com.selrinex.extra.FROM_URI", selectedTrack.getUri() );
								cacheIntent.putExtra( "com.selrinex.extra.AUTOPLAY", true );
								startService( cacheIntent );
							}
						}
					}
					break;
				case 12:
					if ( this.currentPlaylist != null )
					{
						AudioItem selectedTrack =
							this.currentPlaylist.getItem( selectedPosition );
						if ( ( selectedTrack != null ) && ( selectedTrack.isCacheable() )
						     && ( ! selectedTrack.getType().isLiveStream() ) )
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.downloadItem( selectedTrack.getUri(), false, false );
							}
							else
							{
								Intent cacheIntent =
									new Intent
										(
											"com.selrinex.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
								cacheIntent.putExtra( "com.selrinex.extra.FROM_URI", selectedTrack.getUri() );
								cacheIntent.putExtra( "com.selrinex.extra.AUTOPLAY", false );
								startService( cacheIntent );
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; with no connection this
				// does nothing.
				case 13:
					if ( this.audioCacheService != null )
					{
						if ( this.currentPlaylist != null )
						{
							AudioItem selectedTrack =
								this.currentPlaylist.getItem( selectedPosition );
							if ( selectedTrack != null ) {
								this.audioCacheService.cancelDownload( selectedTrack.getUri() );
							}
						}
					}
					break;
				case 14:
					playTrackAt( selectedPosition );
					break;
				case 15:
					playTrackAt( selectedPosition );
					break;
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the playlist the service is playing; otherwise they are ignored.
				case 16:
					if ( this.audioService != null )
					{
						if ( this.currentPlaylist != null )
						{
							boolean isCurrentTrack =
								this.currentPlaylist.isSamePlaylist( this.audioService.getPlaylist() ) && this.currentPlaylist.isCurrentIndex( selectedPosition );
							if ( isCurrentTrack )
							{
								this.audioService.syncPlaylist();
								this.audioService.setAutoPlay( false );
								Intent intent =
									new Intent
										(
											this.audioService.getPauseAction(),
											null,
											this,
											this.audioService.getClass()
										);
								startService( intent );
							}
						}
					}
					break;
				case 17:
					if ( this.audioService != null )
					{
						if ( this.currentPlaylist != null )
						{
							boolean isCurrentTrack =
								this.currentPlaylist.isSamePlaylist( this.audioService.getPlaylist() )
										&& this.currentPlaylist.isCurrentIndex( selectedPosition );
							if ( isCurrentTrack )
							{
								this.audioService.syncPlaylist();
								this.audioService.setAutoPlay( false );
								Intent intent =
									new Intent
										(
											this.audioService.getStopAction(),
											null,
											this,
											this.audioService.getClass()
										);
								startService( intent );
							}
						}
					}
					break;
				// Resets the current track's playback position and, with a cache service, sets the
				// cached byte count to 0. A non-current track only gets the cache reset, and the
				// list is redrawn whenever either happened.
				case 18:
					if ( this.audioService != null )
					{
						if ( this.currentPlaylist != null )
						{
							boolean refreshList = false;
							boolean isCurrentTrack =
								this.currentPlaylist.isSamePlaylist( this.audioService.getPlaylist() ) && this.currentPlaylist.isCurrentIndex( selectedPosition );
							if ( isCurrentTrack )
							{
								this.audioService.syncPlaylist();
								this.audioService.setAutoPlay( false );
								this.audioService.resetPosition();
								refreshList = true;
								if ( this.audioCacheService != null ) {
									this.audioCacheService.setBytes( this.currentPlaylist.getUri( selectedPosition ), 0);
									refreshList = true;
								}
							}
							else if ( this.audioCacheService != null )
							{
								this.audioCacheService.setBytes( this.currentPlaylist.getUri( selectedPosition ), 0);
								refreshList = true;
							}
							if ( refreshList )
							{
								BaseAdapter adapter = (BaseAdapter)getListAdapter();
								if ( adapter != null ) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the track's cached file, either through the bound cache service or
				// through a DELETE intent that starts it.
				case 19:
					if ( this.currentPlaylist != null )
					{
						AudioItem selectedTrack = this.currentPlaylist.getItem( selectedPosition );
						if ( selectedTrack != null )
						{
							if ( this.audioCacheService != null )
							{
								this.audioCacheService.deleteItem( selectedTrack.getUri() );
							}
							else
							{
								Intent cacheIntent =
									new Intent
										(
											"com.selrinex.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class
										);
								cacheIntent.putExtra( "com.selrinex.extra.FROM_URI", selectedTrack.getUri() );
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					processed = super.onContextItemSelected(item);
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}


	/**
	 * Managed dialogs: 0 from DialogFactory, 2 the track info view, 3 an indeterminate progress
	 * shown while a fetch runs. The platform keeps each created dialog until removeDialog, and
	 * onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill the sections and onSaveInstanceState
				// can read the scroll position.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
					new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(this.trackInfoView).setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick
										(
											DialogInterface dialog,
											int which
										)
									{
										// OK and cancel both clear the flag, so a recreated
										// activity does not reopen the dialog.
										Radio94846.this.showingTrackInfo = false;
									}
								}
							).setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public final void onCancel(DialogInterface dialog)
									{
										Radio94846.this.showingTrackInfo = false;
									}
								}
							);
				dialog = builder.create();
				break;
			case 3:
				Context context = Radio94846.this;
				ProgressDialog progressDialog = new ProgressDialog(context);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the fetch and removes dialog 3, so the next
							// showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
							// fetch.
							if ( Radio94846.this.trackInfoTask != null )
							{
								Radio94846.this.trackInfoTask.cancel(true);
								Radio94846.this.trackInfoTask = null;
								Radio94846.this.pendingTrackItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	/**
	 * For dialog 2, fills the views from the trackInfo fields. For dialog 3, starts the fetch that
	 * fits the pending item, whose listener closes dialog 3, fills the fields and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if ( id == 2 )
		{
			// The sections are filled only while showingTrackInfo is set, so a dialog 2 shown
			// without a fetch result keeps its previous text.
			if ( ( this.showingTrackInfo ) && ( this.trackInfoView != null ) )
			{
				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if ( titleTextView != null )
				{
					if ( ( this.trackInfoTitle != null ) && ( this.trackInfoTitle.length() > 0 ) ) {
						titleTextView.setText(this.trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, stream info and description each follow the same rule: a
				// non-empty value shows heading, divider and text, while an empty or null value
				// sets all three to GONE.
				View sectionContainer = this.trackInfoView.findViewById(R.id.artist_heading);
				View sectionLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView sectionText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if ( ( this.trackInfoArtist != null ) && ( this.trackInfoArtist.length() > 0 ) )
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.VISIBLE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if ( sectionText != null )
					{
						sectionText.setText(this.trackInfoArtist);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.GONE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.GONE);
					}
					if ( sectionText != null ) {
						sectionText.setVisibility(View.GONE);
					}
				}
				sectionContainer = this.trackInfoView.findViewById(R.id.album_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.album_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ( ( this.trackInfoAlbum != null ) && ( this.trackInfoAlbum.length() > 0 ) )
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.VISIBLE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if ( sectionText != null )
					{
						sectionText.setText(this.trackInfoAlbum);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.GONE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.GONE);
					}
					if ( sectionText != null ) {
						sectionText.setVisibility(View.GONE);
					}
				}
				sectionContainer = this.trackInfoView.findViewById(R.id.year_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.year_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ( ( this.trackInfoYear != null ) && ( this.trackInfoYear.length() > 0 ) )
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.VISIBLE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if ( sectionText != null )
					{
						sectionText.setText(this.trackInfoYear);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.GONE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.GONE);
					}
					if ( sectionText != null ) {
						sectionText.setVisibility(View.GONE);
					}
				}
				sectionContainer = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				sectionText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ( ( this.trackInfoShoutcast != null ) && ( this.trackInfoShoutcast.length() > 0 ) )
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.VISIBLE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if ( sectionText != null )
					{
						sectionText.setText(this.trackInfoShoutcast);
						sectionText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.GONE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.GONE);
					}
					if ( sectionText != null ) {
						sectionText.setVisibility(View.GONE);
					}
				}
				sectionContainer = this.trackInfoView.findViewById(R.id.description_heading);
				sectionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView bodyText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ( ( this.trackInfoDescription != null ) && ( this.trackInfoDescription.length() > 0 ) )
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.VISIBLE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if ( bodyText != null )
					{
						bodyText.setText(this.trackInfoDescription);
						bodyText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null )
						{
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling earlier would be clamped to the old content
							// height.
							scrollView.post
								(
									new Runnable() {
										@Override
										public void run ()
										{
											scrollView.scrollTo
												(
													0,
													Radio94846.this.trackInfoScrollY
												);
										}
									}
								);
						}
					}
				}
				else
				{
					if ( sectionContainer != null ) {
						sectionContainer.setVisibility(View.GONE);
					}
					if ( sectionLine != null ) {
						sectionLine.setVisibility(View.GONE);
					}
					if ( bodyText != null ) {
						bodyText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if ( id == 3 )
		{
			// The fetch is chosen by item type: a live stream gets a MetadataTask on its URI, an
			// asset gets an AssetInfoTask on an opened AssetFileDescriptor, and anything else gets
			// a RemoteTrackInfoTask on its URI.
			final AudioItem item = this.pendingTrackItem;
			if ( item != null )
			{
				boolean isLiveStream = item.getType().isLiveStream();
				if ( isLiveStream )
				{
					this.pendingTrackItem = item;
					MetadataTask.MetadataListener listener =
						new MetadataTask.MetadataListener()
						{
							@Override
							public final void onMetadata
								(
									ShoutcastInfo shoutcastInfo
								)
							{
								// Dialog 3 is removed before dialog 2 is shown, so the progress
								// dialog is rebuilt from scratch on the next fetch.
								removeDialog(3);
								Radio94846.this.pendingTrackItem = null;
								// Compared by reference with the shared empty instance; null or
								// empty metadata shows only the item title and an empty stream
								// section.
								if ( ( shoutcastInfo != null ) && ( shoutcastInfo != ShoutcastInfo.empty() ) )
								{
									String sep = System.getProperty("line.separator");
									// With a song title, the dialog title becomes the item title,
									// a blank line, then the song. Example: "Station" and "Tune"
									// give "Station", an empty line, "Tune".
									if ( shoutcastInfo.getSongTitle().length() > 0 ) {
										Radio94846.this.trackInfoTitle =
											item.getTitle() + sep + sep + shoutcastInfo.getSongTitle();
									} else {
										Radio94846.this.trackInfoTitle = item.getTitle();
									}
									String online;
									// A non-zero status reads as online and zero as offline.
									if ( shoutcastInfo.getStatus() != 0 ) {
										online = getString(R.string.metadata_status_online) + sep;
									} else {
										online = getString(R.string.metadata_status_offline) + sep;
									}
									Object[] objArgs = new Object[2];
									objArgs[0] = Integer.valueOf(shoutcastInfo.getCurrentListeners());
									objArgs[1] = Integer.valueOf(shoutcastInfo.getUniqueListeners());
									String currentListeners = getString(R.string.metadata_current_listeners, objArgs) + sep;
									String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.getPeakListeners())) + sep;
									String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.getMaxListeners())) + sep;
									String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.getBitrate()));
									// The stream section has five lines: status, current and
									// unique listeners, peak, maximum and bitrate, with no
									// separator after the last one.
									Radio94846.this.trackInfoShoutcast = online + currentListeners + peakListeners + maxListeners + bitRate;
								} else {
									Radio94846.this.trackInfoTitle = item.getTitle();
									Radio94846.this.trackInfoShoutcast = "";
								}
								Radio94846.this.trackInfoArtist = "";
								Radio94846.this.trackInfoAlbum = "";
								Radio94846.this.trackInfoYear = "";
								Radio94846.this.trackInfoDescription = item.getDescription();
								Radio94846.this.trackInfoScrollY = 0;
								Radio94846.this.showingTrackInfo = true;
								Radio94846.this.trackInfoTask = null;
								showDialog(2);
							}
						};
					MetadataTask task = new MetadataTask( listener );
					trackInfoTask = task;
					task.execute( new String[] { item.getUri() } );
				}
				else
				{
					this.pendingTrackItem = item;
					TrackInfoListener infoListener =
						new TrackInfoListener()
						{
							@Override
							public final void onTrackInfo( TrackInfo info )
							{
								removeDialog( 3 );
								Radio94846.this.pendingTrackItem = null;
								Radio94846.this.trackInfoTitle = item.getTitle();
								if ( info != null )
								{
									Radio94846.this.trackInfoArtist = info.getArtist();
									Radio94846.this.trackInfoAlbum = info.getAlbum();
									Radio94846.this.trackInfoYear = info.getYear();
								}
								else
								{
									Radio94846.this.trackInfoArtist = "";
									Radio94846.this.trackInfoAlbum = "";
									Radio94846.this.trackInfoYear = "";
								}
								Radio94846.this.trackInfoShoutcast = "";
								Radio94846.this.trackInfoDescription = item.getDescription();
								Radio94846.this.trackInfoScrollY = 0;
								Radio94846.this.showingTrackInfo = true;
								Radio94846.this.trackInfoTask = null;
								showDialog(2);
							}
						};
					boolean fromAssets = item.isAsset();
					if ( fromAssets )
					{
						AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;
						try
						{
							String fromFile = item.getUri();
							// Example: folder "A" and URI "b.mp3" open "A/b.mp3"; an empty folder
							// opens the URI alone, and a missing playlist uses the default folder.
							String assetFolder = ( this.currentPlaylist != null ) ? this.currentPlaylist.getFolder() : "Radio94846/radio_playlist_464585_378700_94846";
							String filePath = fromFile;
							if ( ( assetFolder != null ) && ( ! "".equals(assetFolder) ) ) {
								filePath = assetFolder + "/" + fromFile;
							}
							// openFd throws an IOException for a missing asset or one stored
							// compressed, which the catch below turns into a title-only dialog.
							AssetFileDescriptor afd = getAssets().openFd( filePath );
							task.execute( new AssetFileDescriptor[] { afd } );
						}
						catch ( IOException e )
						{
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if ( this.handler != null )
							{
								// The fallback is posted to the handler so it runs after this
								// onPrepareDialog call has returned, then shows dialog 2 with just
								// title and description.
								this.handler.post
									(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
												Radio94846.this.pendingTrackItem = null;
												Radio94846.this.trackInfoTask = null;
												Radio94846.this.trackInfoTitle = item.getTitle();
												Radio94846.this.trackInfoArtist = "";
												Radio94846.this.trackInfoAlbum = "";
												Radio94846.this.trackInfoYear = "";
												Radio94846.this.trackInfoShoutcast = "";
												Radio94846.this.trackInfoDescription = item.getDescription();
												Radio94846.this.trackInfoScrollY = 0;
												Radio94846.this.showingTrackInfo = true;
												showDialog(2);
											}
										}
									);
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(infoListener);
						trackInfoTask = task;
						String streamFilePath = item.getUri();
						task.execute( new String[] { streamFilePath } );
					}
				}
			}
			else if ( this.handler != null )
			{
				// Without a pending item there is nothing to fetch, so dialog 3 is removed on the
				// next loop pass with an error toast.
				this.handler.post
					(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog( 3 );
								Toast.makeText( Radio94846.this, R.string.unable_to_get_track_info,
								                Toast.LENGTH_LONG ).show();
							}
						}
					);
			}
		}
	}


	@Override
	protected void onActivityResult
		(
			int requestCode,
			int resultCode,
			Intent data
		)
	{
		super.onActivityResult( requestCode, resultCode, data );
	}


	private boolean hasPhoneService() {
		// "phone" is the telephony service name. A missing manager counts as having a phone, so
		// only an explicit PHONE_TYPE_NONE returns false.
		TelephonyManager manager = (TelephonyManager)getSystemService("phone");
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService. It
	 * requires mounted external storage, a playlist, a valid index, a non-live item and, for the
	 * ringtone type, a phone service, with a toast for each failed check.
	 */
	private void setAsRingtone( int trackIndex, int ringtoneType )
	{
		String storageState = Environment.getExternalStorageState();
		if ( "mounted".equals(storageState) )
		{
			if ( this.currentPlaylist != null )
			{
				AudioItem toSet =
					( this.currentPlaylist.isValidIndex(trackIndex) ?
						  this.currentPlaylist.getItem(trackIndex) :
						  null );
				if ( toSet != null )
				{
					if ( toSet.getType().isLiveStream() )
					{
						Toast.makeText
							(
								this,
								getString
									(
										R.string.unable_to_set_live_stream,
										getRingtoneLabel(ringtoneType)
									),
								Toast.LENGTH_LONG
							).show();
					}
					else if ( ( ! hasPhoneService() ) && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) )
					{
						Toast.makeText
							(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
					}
					else
					{
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.selrinex.SetRingtoneService.AUDIO_ITEM", toSet );
						// The service gets the item, its folder and the sound type; it reports
						// back through the broadcasts SetRingtoneReceiver listens for.
						intent.putExtra( "com.selrinex.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.getFolder() );
						intent.putExtra( "com.selrinex.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					}
				}
				else {
					Toast.makeText
						(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
						).show();
				}
			}
			else {
				Toast.makeText
					(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
			}
		}
		else {
			Toast.makeText
				(
					this,
					getString
						(
							R.string.unable_to_set_no_external_storage,
							getRingtoneLabel(ringtoneType)
						),
					Toast.LENGTH_LONG
				).show();
		}
	}


	/**
	 * Maps the three RingtoneManager types to display labels; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneLabel( int ringtoneType )
	{
		String sType;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				sType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				sType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				sType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return sType;
	}


	/**
	 * Builds the share text. With an active service, it is the now-playing text unless that equals
	 * no_track, plus the item's URI when shareable, joined by a space. Otherwise it is the
	 * playlist's current track, and the app-name message when nothing else is found.
	 */
	private Intent buildShareIntent()
	{
		String track = "";
		if ( ( this.audioService != null ) && ( this.audioService.isActive() ) )
		{
			String trackTitle = this.audioService.getNowPlayingText();
			if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) )
			{
				String noTrackTitle = getString(R.string.no_track);
				if ( ! trackTitle.equals(noTrackTitle) ) {
					track = getString(R.string.listening_to, trackTitle);
				}
			}
			AudioItem streamInfo = this.audioService.getCurrentItem();
			if ( ( streamInfo != null ) && ( streamInfo.hasShareableUri() ) )
			{
				String sep = " ";
				if ( track.length() > 0 ) {
					track = track + sep;
				}
				track += streamInfo.getUri();
			}
		}
		else
		{
			if ( this.currentPlaylist != null )
			{
				int index = this.currentPlaylist.getCurrentIndex();
				// Index -1 means the playlist has no current track, so nothing is described and
				// the app-name fallback applies.
				if ( index != -1 )
				{
					AudioItem trackInfo = this.currentPlaylist.getCurrentItem();
					track = describeTrack(trackInfo);
				}
			}
		}
		if ( track.length() == 0 )
		{
			track =
				getString
					(
						R.string.listening_to,
						ThemeHelper.getAppName
							(
								this,
								this.themeColor
							)
					);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra("android.intent.extra.TEXT", track);
		return shareIntent;
	}


	/**
	 * Formats a track as title plus parenthesised album, artist and year, separated by commas,
	 * plus a space and the URI when shareable. Example: "Song", album "A", year "1999" gives "Song
	 * (A, 1999)". With no title it uses the URI or an empty string, then wraps the result in
	 * listening_to.
	 */
	private String describeTrack( AudioItem trackInfo )
	{
		String title = "";
		if ( trackInfo != null )
		{
			title = trackInfo.getTitle();
			if ( ( title != null ) && ( title.length() > 0 ) )
			{
				String album = trackInfo.getAlbum();
				String artist = trackInfo.getArtist();
				String year = trackInfo.getYear();
				boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
				boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
				boolean hasYear = ( year != null ) && ( year.length() > 0 );
				if ( hasAlbum || hasArtist || hasYear )
				{
					title += " (";
					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist ) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if ( hasArtist ) {
						title += artist;
						if ( hasYear ) {
							title = title + ", " + year;
						}
					} else if ( hasYear ) {
						title += year;
					}
					title += ")";
				}
				if ( trackInfo.hasShareableUri() )
				{
					String sep = " ";
					title += sep;
					title += trackInfo.getUri();
				}
			} else {
				String fileName = trackInfo.getUri();
				if ( ( fileName == null ) || ( fileName.length() <= 0 ) ) {
					title = "";
				} else {
					title = trackInfo.getUri();
				}
			}
		}
		title = getString( R.string.listening_to, title );
		return title;
	}


	/**
	 * Handles the control buttons by view ID. Play, pause and stop send service actions, prev and
	 * next move tracks, and the two indicator boxes cycle shuffle and repeat with a toast.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int viewId = view.getId();
			if ( viewId == R.id.play )
			{
				if ( this.audioService != null )
				{
					// Play hands the activity's playlist to the service first, then starts the
					// current index, or 0 without a playlist.
					this.audioService.setPlaylist( currentPlaylist );
					this.audioService.syncPlaylist();
					AudioService svc = this.audioService;
					Intent intent =
						new Intent
							(
								svc.getPlayAction(),
								null,
								this,
								svc.getClass()
							);
					int index = this.currentPlaylist != null ?
							            this.currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra
						(
							"com.selrinex.extra.TRACK_INDEX",
							index
						);
					intent.putExtra
						(
							"com.selrinex.extra.PLAYER_TYPE",
							3
						);
					startService( intent );
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( this.audioService != null )
				{
					AudioService svc = this.audioService;
					Intent intent =
						new Intent
							(
								svc.getPauseAction(),
								null,
								this,
								svc.getClass()
							);
					startService( intent );
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( this.audioService != null )
				{
					AudioService svc = this.audioService;
					Intent intent =
						new Intent
							(
								svc.getStopAction(),
								null,
								this,
								svc.getClass()
							);
					startService( intent );
				}
			}
			else if ( viewId == R.id.prev )
			{
				// When the service is on this playlist, prev and next go through the service.
				// Otherwise only the local playlist's index moves and the list is redrawn, without
				// starting playback.
				if ( isPlayingCurrentPlaylist() )
				{
					AudioService svc = audioService;
					Intent intent =
						new Intent
							(
								svc.getPreviousAction(),
								null,
								this,
								svc.getClass()
							);
					startService( intent );
				}
				else if ( this.currentPlaylist != null )
				{
					this.currentPlaylist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText
						(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
				}
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingCurrentPlaylist() )
				{
					AudioService svc = audioService;
					Intent intent =
						new Intent
							(
								svc.getNextAction(),
								null,
								this,
								svc.getClass()
							);
					startService( intent );
				}
				else if ( this.currentPlaylist != null )
				{
					this.currentPlaylist.advance( Playlist.AdvanceMode.MANUAL );
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText
						(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
				}
			}
			else if ( viewId == R.id.indicator_shuffle_box )
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so the
				// playlist's own mode decides the next state.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
				}
			}
			else if ( viewId == R.id.indicator_repeat_box )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
				// from the mode stored in preferences.
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}


	/**
	 * Replaces the refresh item with an indeterminate progress view. Before the menu exists it
	 * only records the request, which onCreateOptionsMenu fulfils later.
	 */
	private void showLoadingIndicator()
	{
		if ( this.refreshMenuItem != null )
		{
			int progressLayoutId = R.layout.actionbar_indeterminate_progress;
			this.refreshMenuItem.setActionView(progressLayoutId);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}


	private void hideLoadingIndicator()
	{
		if ( this.refreshMenuItem != null ) {
			this.refreshMenuItem.setActionView(null);
		}
		// Clearing the flag as well keeps a menu created later from showing a spinner that was
		// already hidden.
		this.startProgressWhenReady = false;
	}


	/**
	 * Refreshes title, time and buttons, but only while the service plays this playlist. A
	 * position of -1 shows 0:00, and when playing, progressUpdater is rescheduled one second later
	 * after any earlier post is removed, so only one update chain runs.
	 */
	private void updateNowPlaying()
	{
		if ( ( this.audioService != null ) &&
		     ( isPlayingCurrentPlaylist() ) )
		{
			if ( this.audioService.isActive() )
			{
				if ( this.titleView == null ) {
					setTitleText( audioService.getNowPlayingText() );
				}
				int position =
					this.audioService.getPosition();
				if ( position != -1 ) {
					setTimeText( TimeFormatter.format( position ) );
				} else {
					setTimeText( "0:00" );
				}
				if ( ( this.audioService.isPlaying() ) && ( this.currentTimeView != null ) ) {
					this.currentTimeView.removeCallbacks( progressUpdater );
					this.currentTimeView.postDelayed( progressUpdater, 1000L );
				}
			}
			else {
				setTimeText( "0:00" );
			}
			updateControls( this.audioService.isPlaying() );
		}
	}


	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; 0 is
	 * passed after a recreation with track info pending.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent =
			new Intent
				(
						"com.selrinex.Radio94846.PlaylistManager.action.LOAD",
						null,
						this,
						Radio94846_PlaylistManager.class
				);
		intent.putExtra
			(
					"com.selrinex.PlaylistManager.extra.FILENAME",
					"Radio94846_playlist.json"
			);
		intent.putExtra
			(
				"com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis
			);
		startService( intent );
	}


	/**
	 * Hands the current playlist to the manager through its static setter, then sends SAVE for the
	 * playlist file; the manager answers with PLAYLIST_SAVED, which the receiver ignores.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent
				(
						"com.selrinex.Radio94846.PlaylistManager.action.SAVE",
						null,
						this,
						Radio94846_PlaylistManager.class
				);
		intent.putExtra
			(
					"com.selrinex.PlaylistManager.extra.FILENAME",
					"Radio94846_playlist.json"
			);
		Radio94846_PlaylistManager.setCurrentPlaylist( this.currentPlaylist );
		startService( intent );
	}


	private void updateControls(boolean isPlaying)
	{
		// Pause shows and play hides only when the service is playing this playlist; playback of
		// another playlist still shows the play button.
		boolean playing = ( ( isPlaying ) && ( isPlayingCurrentPlaylist() ) );
		if ( this.playButton == null ) {
			this.playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( this.playButton != null )
		{
			if ( playing ) {
				this.playButton.setVisibility( View.GONE );
			} else {
				this.playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( this.pauseButton == null ) {
			this.pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( this.pauseButton != null )
		{
			if ( playing ) {
				this.pauseButton.setVisibility( View.VISIBLE );
			} else {
				this.pauseButton.setVisibility( View.GONE );
			}
		}
	}


	/**
	 * Empty or null text shows nothing; otherwise the one shared toast gets the new text.
	 */
	private void showToast( String text )
	{
		if ( ( text != null ) && ( text.length() > 0 ) )
		{
			if ( this.toast == null ) {
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( this.toast != null )
			{
				this.toast.setText( text );
				this.toast.show();
			}
		}
	}


	/**
	 * The time view is looked up lazily and cached; without it the text is dropped.
	 */
	private void setTimeText( String time )
	{
		if ( this.currentTimeView == null ) {
			this.currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( this.currentTimeView != null ) {
			this.currentTimeView.setText( time );
		}
	}


	/**
	 * statusText is updated even when no title view exists, so the text still reaches the saved
	 * state and the stop checks.
	 */
	private void setTitleText( String title )
	{
		this.statusText = title;
		if ( this.titleView == null ) {
			this.titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( this.titleView != null )
		{
			this.titleView.setText(title);
		}
	}


	/**
	 * True only with a cache service, a non-empty URI and an existing file at the path the cache
	 * service maps it to.
	 */
	private boolean isCacheFilePresent( String uri )
	{
		return ( this.audioCacheService != null ) && ( uri != null ) && ( uri.length() > 0 )
		       && new File( this.audioCacheService.getFilePath( uri ) ).exists();
	}


	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist( Playlist playlist )
	{
		// When the service's playlist differs from this one, it must be the same playlist by
		// identity, or nothing is handed over. Its current track is then looked up in the new list
		// by item, then by URI. Example: the service is playing item X, and the new list holds X
		// at index 6, so index 6 becomes current. The service's playback state is copied over.
		if ( ( this.audioService != null ) && ( playlist != null ) )
		{
			Playlist svcPlaylist = this.audioService.getPlaylist();
			if ( svcPlaylist != null )
			{
				Playlist.resetSeed();
				if ( ! svcPlaylist.isEqualTo( this.currentPlaylist ) )
				{
					if ( ! svcPlaylist.isSamePlaylist( playlist ) ) {
						return;
					}
					int currentTrackIndex = svcPlaylist.getCurrentIndex();
					if ( ( currentTrackIndex == -1 ) ||
					     ( ! AudioItem.areSame( svcPlaylist.getItem( currentTrackIndex ), this.audioService.getCurrentItem() ) ) )
					{
						AudioItem item = this.audioService.getCurrentItem();
						if ( item != null )
						{
							currentTrackIndex = playlist.indexOf( item );
							if ( currentTrackIndex == -1 ) {
								currentTrackIndex = playlist.indexOfUri( item.getUri() );
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					if ( playlist.isValidIndex( currentTrackIndex ) ) {
						playlist.setCurrentIndex( currentTrackIndex );
					}
				}
				playlist.setPlaybackState( this.audioService.getState() );
			}
			this.audioService.setPlaylist( playlist );
			this.audioService.syncPlaylist();
		}
	}


	/**
	 * Each tick shows or hides the time view in turn, which makes paused playback blink; it is
	 * started on pause and stopped on play, prepare, stop and onStop.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(
			new Runnable()
			{
				@Override
				public final void run()
				{
					if (Radio94846.this.currentTimeView != null)
					{
						if (Radio94846.this.blinkOn) {
							Radio94846.this.currentTimeView.setVisibility(View.VISIBLE);
						} else {
							Radio94846.this.currentTimeView.setVisibility(View.INVISIBLE);
						}
						Radio94846.this.blinkOn = (!Radio94846.this.blinkOn ? true : false);
					}
				}
			}
	);


	/**
	 * Updates the seek bar and time from the service's position, showing 0:00 for -1, and reposts
	 * itself one second later only while playing, so the chain ends when playback stops. It posts
	 * on the seek bar when one is known and on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run() {
			int position;
			String text;
			if ( Radio94846.this.audioService != null )
			{
				if ( Radio94846.this.seekBar != null )
				{
					position = audioService.getPosition();
					if ( position != -1 )
					{
						Radio94846.this.seekBar.setProgress(position);
						text = TimeFormatter.format(position);
						setTimeText(text);
					}
					else {
						Radio94846.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if ( Radio94846.this.audioService.isPlaying() ) {
						Radio94846.this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					position = audioService.getPosition();
					if ( position != -1 )
					{
						text = TimeFormatter.format(position);
						setTimeText(text);
					}
					else {
						setTimeText("0:00");
					}
					if ( Radio94846.this.audioService.isPlaying() ) {
						Radio94846.this.currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch changes
	 * the screen.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive
			(
				Context context,
				Intent intent
			)
		{
			String sInt = intent.getAction();
			if ( "com.selrinex.SetRingtoneService.RINGTONE_SET".equals(sInt) )
			{
			}
			else if ( "com.selrinex.SetRingtoneService.ERROR".equals(sInt) ) {
			}
		}
	}

	/**
	 * Turns playlist manager results into screen state. A load or expand installs the manager's
	 * playlist with the current modes and syncs the service, NOT_LOADED falls back to a rebuild,
	 * and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() {}


		@Override
		public void onReceive
			(
				Context context,
				Intent intent
			)
		{
			String sInt = intent.getAction();
			if ( "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(sInt) )
			{
				AudioService svc = Radio94846.this.audioService;
				// This is decided against the old playlist, before currentPlaylist is replaced:
				// the service is updated only if it has no playlist or already holds this one.
				boolean updateService = true;
				if ( ( svc == null )
				     || ( ( svc.getPlaylist() != null ) && ( ! svc.getPlaylist().isSamePlaylist( Radio94846.this.currentPlaylist ) ) ) )
				{
					updateService = false;
				}
				// A loaded playlist comes back with the saved repeat mode and the current shuffle
				// mode, overriding what was stored with it.
				Playlist.RepeatMode repeat = Radio94846.this.getRepeatMode();
				Playlist.ShuffleMode shuffle = Radio94846.this.getShuffleMode();
				Playlist savedPlaylist = Radio94846_PlaylistManager.getCurrentPlaylist();
				if ( savedPlaylist != null )
				{
					Radio94846.this.currentPlaylist = savedPlaylist;
					Radio94846.this.currentPlaylist.setRepeatMode( repeat );
					Radio94846.this.currentPlaylist.setShuffleMode( shuffle );
					Radio94846.this.syncServicePlaylist( Radio94846.this.currentPlaylist );
					Radio94846.this.refreshList( Radio94846.this.getListView() );
					// A freshly loaded playlist is saved back at once through the manager.
					Radio94846.this.savePlaylist();
					if ( updateService )
					{
						Radio94846.this.audioService.setPlaylist( Radio94846.this.currentPlaylist );
						Radio94846.this.audioService.syncPlaylist();
					}
					Radio94846.this.updateNowPlaying();
					// After a load, a paused service on this playlist restarts the blinking, as
					// onServiceConnected does.
					if ( ( Radio94846.this.audioService != null ) &&
					     ( Radio94846.this.isPlayingCurrentPlaylist() ) &&
					     ( Radio94846.this.audioService.getState() == AudioService.PlaybackState.Paused ) &&
					     ( Radio94846.this.blinkHelper != null ) ) {
						Radio94846.this.blinkHelper.start();
					}
				}
			}
			else if ( "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(sInt) )
			{
				// Nothing usable was saved, so the playlist is rebuilt from resources.
				Radio94846.this.expandPlaylist();
			}
			else if ( "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(sInt) )
			{
				AudioService svc = Radio94846.this.audioService;
				boolean updateService = true;
				if ( ( svc == null )
				     || ( ( svc.getPlaylist() != null ) && ( ! svc.getPlaylist().isSamePlaylist( Radio94846.this.currentPlaylist ) ) ) )
				{
					updateService = false;
				}
				Playlist.RepeatMode repeat = Radio94846.this.getRepeatMode();
				Playlist.ShuffleMode shuffle = Radio94846.this.getShuffleMode();
				Playlist savedPlaylist = Radio94846_PlaylistManager.getCurrentPlaylist();
				if ( savedPlaylist != null )
				{
					Radio94846.this.currentPlaylist = savedPlaylist;
					Radio94846.this.currentPlaylist.setRepeatMode( repeat );
					Radio94846.this.currentPlaylist.setShuffleMode( shuffle );
					Radio94846.this.syncServicePlaylist( Radio94846.this.currentPlaylist );
					Radio94846.this.refreshList( Radio94846.this.getListView() );
					if ( updateService )
					{
						Radio94846.this.audioService.setPlaylist( Radio94846.this.currentPlaylist );
						Radio94846.this.audioService.syncPlaylist();
					}
				}
				// The spinner is hidden even when the manager has no playlist to hand over.
				Radio94846.this.hideLoadingIndicator();
			}
			else if ( ! "com.selrinex.Radio94846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(sInt)
			          && "com.selrinex.Radio94846.PlaylistManager.broadcast.ERROR".equals(sInt) )
			{
				String statusName = intent.getStringExtra("com.selrinex.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException if STATUS carries a name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status )
					{
						case ERROR_EXPANDING:
							Radio94846.this.hideLoadingIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing, off
	 * the main thread, then redraws the list if anything changed. Everything is read through
	 * activity, which must be set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		Radio94846 activity;

		@Override
		protected final Boolean doInBackground( Void[] params )
		{
			boolean listNeedsUpdate = false;
			if ( ( this.activity.currentPlaylist != null ) &&
			     ( this.activity.audioCacheService != null ) )
			{
				// Whether files are checked and whether queued downloads resume both come from
				// CacheSettings, read once per run.
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownload();
				if ( this.activity.audioService != null )
				{
					boolean isCurrent =
						this.activity.currentPlaylist.isSamePlaylist( this.activity.audioService.getPlaylist() );
					AudioItem currentTrack;
					if ( isCurrent ) {
						currentTrack = this.activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int playlistSize = this.activity.currentPlaylist.size();
					// The loop also stops as soon as the task is cancelled, as onStop does.
					for (int n = 0; ( n < playlistSize ) && ( ! isCancelled() ); n++ )
					{
						AudioItem item = this.activity.currentPlaylist.getItem( n );
						if (item != null)
						{
							String name = item.getUri();
							boolean isCurrentTrack = item.isSameAs( currentTrack );
							if ( this.activity.audioCacheService.hasItem(name) )
							{
								CacheItem cacheItem = this.activity.audioCacheService.getItem(name);
								// A complete entry is marked not saved unless file checking is on
								// and its file exists.
								if ( ( cacheItem.isComplete() ) &&
								     ! ( checkFiles && this.activity.isCacheFilePresent(name) ) )
								{
									this.activity.audioCacheService.setSaved(name, false);
									listNeedsUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								// With auto-download on, queued entries resume when the track is
								// cacheable and not live; otherwise a PLAYING or STREAMING mark on
								// anything but the service's current track becomes STOPPED.
								if ( ( resumeQueued ) &&
								     ( cacheState == CacheItem.CacheState.QUEUED ) )
								{
									if ( ( item.isCacheable() ) && ( ! item.getType().isLiveStream() ) ) {
										this.activity.audioCacheService.downloadItem( item.getUri(), false, false );
									}
								}
								else if ( ( ( cacheState == CacheItem.CacheState.PLAYING ) ||
								            ( cacheState == CacheItem.CacheState.STREAMING ) ) &&
								          ( ( ! isCurrent ) || ( ! isCurrentTrack ) ) )
								{
									this.activity.audioCacheService.setState( name, CacheItem.CacheState.STOPPED );
									listNeedsUpdate = true;
								}
							}
							// The current track's entry is set to STREAMING, PLAYING or PAUSED to
							// match the service, and a stopped service leaves it unchanged.
							if ( ( isCurrent ) && ( isCurrentTrack ) )
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.setState(name, CacheItem.CacheState.STREAMING);
										listNeedsUpdate = true;
									}
									else
									{
										this.activity.audioCacheService.setState(name, CacheItem.CacheState.PLAYING);
										listNeedsUpdate = true;
									}
								}
								else if ( this.activity.audioService.isPaused() )
								{
									this.activity.audioCacheService.setState(name, CacheItem.CacheState.PAUSED);
									listNeedsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the missing-file check runs.
					int playlistSize = this.activity.currentPlaylist.size();
					for (int n = 0; ( n < playlistSize ) && ( ! isCancelled() ); n++ )
					{
						AudioItem item = this.activity.currentPlaylist.getItem( n );
						if (item != null)
						{
							String name = item.getUri();
							if ( this.activity.audioCacheService.hasItem(name)
							     && this.activity.audioCacheService.getItem(name).isComplete()
							     && ! ( checkFiles && this.activity.isCacheFilePresent(name) ) )
							{
								this.activity.audioCacheService.setSaved( name, false );
								listNeedsUpdate = true;
							}
						}
					}
				}
			}
			else
			{
				if ( this.activity.currentPlaylist != null )
				{
					AudioCacheService svc = this.activity.audioCacheService;
				}
			}
			// True whenever any entry was changed, so onPostExecute redraws the rows.
			return new Boolean(listNeedsUpdate);
		}


		@Override
		protected final void onPostExecute( Boolean result )
		{
			// A cancelled task does not touch the adapter, even if it found changes.
			if ( ( ! isCancelled() ) && ( result.booleanValue() ) )
			{
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Applies audio service broadcasts to the screen, and ignores all of them while the service is
	 * not on this playlist. State changes update buttons, time, blinking and title, and the list
	 * is redrawn after each one.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String sInt = intent.getAction();
			if ( isPlayingCurrentPlaylist() )
			{
				if ( "com.selrinex.broadcast.STATE_CHANGED".equals(sInt) )
				{
					String stateName = intent.getStringExtra("com.selrinex.extra.STATE");
					int playerTypeNum = intent.getIntExtra("com.selrinex.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException if the STATE extra is missing and
					// IllegalArgumentException if it is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch ( state )
					{
						// While preparing, the title shows the service text, pause replaces play,
						// and blinking stops with the time reset to 0:00.
						case Preparing:
							if ( Radio94846.this.audioService != null )
							{
								Radio94846.this.setTitleText(Radio94846.this.audioService.getNowPlayingText());
							}
							Radio94846.this.updateControls(true);
							if ( ( Radio94846.this.blinkHelper != null ) && ( Radio94846.this.currentTimeView != null ) )
							{
								Radio94846.this.blinkHelper.stop();
								Radio94846.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if ( Radio94846.this.seekBar != null ) {
								Radio94846.this.seekBar.setProgress(0);
							}
							Radio94846.this.setTimeText("0:00");
							break;
						case Stopped:
							if ( Radio94846.this.seekBar == null ) {
								Radio94846.this.seekBar = ( (SeekBar) Radio94846.this.findViewById( R.id.seekbar ) );
							}
							if ( Radio94846.this.seekBar != null ) {
								Radio94846.this.seekBar.setProgress(0);
							}
							Radio94846.this.setTimeText("0:00");
							Radio94846.this.updateControls(false);
							if ( ( Radio94846.this.blinkHelper != null ) && ( Radio94846.this.currentTimeView != null ) )
							{
								Radio94846.this.blinkHelper.stop();
								Radio94846.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop, the title is cleared unless it already shows the no_track
							// text.
							if ( ( Radio94846.this.statusText != null ) && ( ! Radio94846.this.statusText.equals(Radio94846.this.getString(R.string.no_track)) ) ) {
								Radio94846.this.setTitleText("");
							}
							break;
						case Playing:
							Radio94846.this.updateNowPlaying();
							Radio94846.this.updateControls(true);
							if ( ( Radio94846.this.blinkHelper != null ) && ( Radio94846.this.currentTimeView != null ) )
							{
								Radio94846.this.blinkHelper.stop();
								Radio94846.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							Radio94846.this.updateControls(false);
							if ( Radio94846.this.blinkHelper != null ) {
								Radio94846.this.blinkHelper.start();
							}
							break;
						default:
							break;
					}
					BaseAdapter adapter = (BaseAdapter)Radio94846.this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ( "com.selrinex.broadcast.POSITION_CHANGED".equals(sInt) )
				{
					if ( Radio94846.this.seekBar == null ) {
						Radio94846.this.seekBar = ( (SeekBar) Radio94846.this.findViewById( R.id.seekbar ) );
					}
					if ( Radio94846.this.seekBar != null )
					{
						// The position defaults to 0 when SEEK_POSITION is missing; the time view
						// is updated with or without a seek bar.
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						Radio94846.this.seekBar.setProgress(position);
						Radio94846.this.setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.selrinex.extra.SEEK_POSITION", 0);
						Radio94846.this.setTimeText(TimeFormatter.format(position));
					}
				}
				else if ( "com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(sInt) )
				{
					String nowPlayingText = intent.getStringExtra("com.selrinex.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text that arrives while stopped
					// is blanked unless the title already shows no_track, so a stopped station
					// does not keep showing its last song.
					if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) )
					{
						nowPlayingText = Radio94846.this.getString(R.string.no_track);
					}
					else
					{
						if ( ( Radio94846.this.audioService != null ) &&
						     ( Radio94846.this.audioService.getState() == AudioService.PlaybackState.Stopped ) &&
						     ( Radio94846.this.statusText != null ) && ( ! Radio94846.this.statusText.equals(Radio94846.this.getString(R.string.no_track)) ) ) {
							nowPlayingText = "";
						}
					}
					Radio94846.this.setTitleText(nowPlayingText);
				}
				else if ( "com.selrinex.broadcast.TRACK_CHANGED".equals(sInt) ) {}
				else if ( "com.selrinex.broadcast.ERROR".equals(sInt) )
				{
					// Errors replace the title when they carry a message; without one the title is
					// left as it is.
					String errorMessage = intent.getStringExtra("com.selrinex.extra.ERROR_MESSAGE");
					if ( errorMessage != null ) {
						Radio94846.this.setTitleText(errorMessage);
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		Radio94846 owner;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Radio94846 activity = owner;
		}
	}
}
