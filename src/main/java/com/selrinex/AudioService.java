/*
 * Runs one MediaPlayer at a time for the shared Playlist. Actions arrive as start intents and are
 * dispatched to play, pause, stop and move, and the player's prepared, completion and error
 * callbacks drive the next step. Every state change goes through setState, which writes it into
 * the Playlist and broadcasts it inside the app, next to track, title, position and error
 * broadcasts. Callbacks from a replaced player are ignored by comparing against the current one,
 * and releasePlayer clears the prepared and streaming flags whenever a player is dropped.
 */
package com.selrinex;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * AudioService plays the tracks of a Playlist with a MediaPlayer. Activities bind to it to read
 * its state and send it the play, pause, stop, next and previous actions with startService; it
 * tells them about changes with broadcasts. The service and the activity share the Playlist
 * instance, so the service keeps the playlist's current index and playback state up to date.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing counts as playing for isPlaying, and Paused may hold a player that is still
	 * preparing.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.selrinex.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.selrinex.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.selrinex.audio.action.STOP";
	private static final String ACTION_NEXT = "com.selrinex.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.selrinex.audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.selrinex.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.selrinex.extra.PLAYER_TYPE";

	private static final String BROADCAST_STATE_CHANGED = "com.selrinex.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.selrinex.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selrinex.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.selrinex.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.selrinex.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.selrinex.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.selrinex.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.selrinex.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.selrinex.extra.ERROR_MESSAGE";

	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);

	// The getters may be called from any thread, so the fields they read are volatile.
	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	/** The track the player holds, and its index in the playlist (-1 when it is not there) */
	private volatile AudioItem currentItem;
	private volatile int currentIndex = -1;
	private volatile String nowPlayingText = "";
	private volatile boolean streaming;
	private volatile boolean autoPlay;
	/** The last PLAYER_TYPE received, sent back with every state change */
	private int playerType;

	/**
	 * Null while stopped; each new track gets a new instance rather than a reset one.
	 */
	private MediaPlayer player;
	/** Set once the player is prepared; a pause while preparing waits for it before resuming */
	private boolean prepared;

	@Override
	public IBinder onBind(Intent intent) {
		// The binding intent may carry PLAYER_TYPE too; without it the last value stays.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			move(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			move(false);
		}
		// Not restarted after its process is killed, so playback never resumes on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Set directly rather than through setState, so a dying service sends no STATE_CHANGED,
		// yet the playlist still learns it stopped.
		state = PlaybackState.Stopped;
		Playlist p = playlist;
		if (p != null) {
			p.setPlaybackState(PlaybackState.Stopped);
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service a playlist (or null). A playlist the service lets go of reports Stopped,
	 * so its rows no longer show a playing track. Playback goes on until the next action.
	 */
	public void setPlaylist(Playlist playlist) {
		Playlist old = this.playlist;
		this.playlist = playlist;
		// Handing back the same playlist does not stop it.
		if (old != null && old != playlist) {
			old.setPlaybackState(PlaybackState.Stopped);
		}
	}

	/**
	 * Reads the held playlist again after a hand-over: finds the service's track in it and, while
	 * that track is loaded, makes it the current one with the service's state. Playback is neither
	 * started nor stopped, unless auto-play is on and nothing plays, in which case the playlist's
	 * current track starts.
	 */
	public void syncPlaylist() {
		Playlist p = playlist;
		if (p != null) {
			// indexOf finds the loaded track by equals; a playlist without it gives -1, and its
			// rows show nothing playing.
			currentIndex = p.indexOf(currentItem);
			if (currentIndex != -1 && state != PlaybackState.Stopped) {
				p.setCurrentIndex(currentIndex);
				p.setPlaybackState(state);
			} else {
				p.setPlaybackState(PlaybackState.Stopped);
			}
			// Auto-play fires only when nothing is loaded and the playlist already has a valid
			// current track.
			if (autoPlay && state == PlaybackState.Stopped && p.isValidIndex(p.getCurrentIndex())) {
				play(p.getCurrentIndex());
			}
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	/** The current track's title (its file name when untitled), or "" with no track */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** True while a track is loaded: preparing, playing or paused */
	public boolean isActive() {
		return state != PlaybackState.Stopped && currentItem != null;
	}

	/** True when nothing is playing or paused, as for a new service */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Forgets the current track's position: it goes on from the start */
	public void resetPosition() {
		// Seeking needs a prepared player; while preparing the call does nothing.
		if (player != null && prepared) {
			player.seekTo(0);
			broadcastPosition(0);
		}
	}

	/** True while playing, and while preparing to play */
	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True when the current track is read from the network, not from the app's assets */
	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** The position in the current track in ms, or -1 when unknown */
	public int getPosition() {
		// Copied to a local so the null check and the call use the same instance.
		MediaPlayer mp = player;
		if (mp != null && prepared) {
			return mp.getCurrentPosition();
		}
		return -1;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist p = playlist;
		// With no playlist SEQUENTIAL is reported.
		return p != null ? p.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist p = playlist;
		if (p != null) {
			p.setRepeatMode(mode);
		}
	}

	/**
	 * Plays track index of the playlist. An index out of range means the playlist's current
	 * track, or the first one. The paused track resumes where it was. With no playlist, or an
	 * empty one, nothing changes.
	 */
	private void play(int index) {
		Playlist p = playlist;
		if (p == null || p.size() == 0) {
			return;
		}
		if (!p.isValidIndex(index)) {
			// Example: index 7 in a 5-track playlist whose current index is 2 plays track 2; with
			// no valid current index it plays track 0.
			index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
		}
		AudioItem item = p.getItem(index);
		// Set before the resume check, so a resume also keeps the playlist's current index in
		// step.
		p.setCurrentIndex(index);
		// A resume needs both the same index and an equal item, so a playlist changed under a
		// paused track loads the new track instead of resuming the old one.
		if (state == PlaybackState.Paused && index == currentIndex && item.equals(currentItem)) {
			if (prepared) {
				player.start();
				setState(PlaybackState.Playing);
				broadcastPosition(player.getCurrentPosition());
			} else {
				// Paused before preparation finished: going back to Preparing lets onPrepared
				// start the player.
				setState(PlaybackState.Preparing);
			}
			return;
		}

		// The earlier player is released first, so only one ever holds the audio and its wake
		// lock.
		releasePlayer();
		currentIndex = index;
		currentItem = item;
		String title = item.getTitle();
		// An untitled track shows its uri, so a stream with no title shows its URL.
		nowPlayingText = title != null && title.length() > 0 ? title : item.getUri();
		// Anything that is not an asset is read through its uri, so it counts as streaming.
		streaming = !item.isAsset();

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running while the player plays with the screen off; it
		// needs the WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		// TRACK_CHANGED and the new title go out before Preparing, so listeners know the new track
		// when the state arrives.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(text);
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				// Asset tracks are named relative to the playlist's assets folder.
				String folder = p.getFolder();
				// Example: folder "station1" and uri "intro.mp3" open "station1/intro.mp3"; with
				// no folder the uri is used as it is.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri();
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// The descriptor is closed once setDataSource has returned; the player does
					// not need it open afterwards.
					descriptor.close();
				}
			} else {
				player.setDataSource(item.getUri());
			}
			// Returns at once; onPrepared or onError carries on.
			player.prepareAsync();
		} catch (IOException e) {
			// Any failure to set up the source ends in fail, which stops playback and reports the
			// track's title.
			fail();
		} catch (IllegalArgumentException e) {
			fail();
		} catch (IllegalStateException e) {
			fail();
		} catch (SecurityException e) {
			fail();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			// Only a Playing pause touches the player; in Paused or Stopped nothing changes, so a
			// repeated pause is harmless.
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition(player.getCurrentPosition());
		} else if (state == PlaybackState.Preparing) {
			// onPrepared starts the player only while Preparing, so it stays paused when ready.
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * NEXT and PREVIOUS move from the playing track along the playlist's play order, wrapping at
	 * either end, and play the track they reach.
	 */
	private void move(boolean forward) {
		Playlist p = playlist;
		if (p == null || p.size() == 0) {
			return;
		}
		if (p.isValidIndex(currentIndex)) {
			// The step starts from the loaded track, not from whatever current index the playlist
			// was given in the meantime.
			p.setCurrentIndex(currentIndex);
		}
		if (forward) {
			p.advance(Playlist.AdvanceMode.MANUAL);
		} else {
			p.previous();
		}
		// Clearing it keeps play from taking the target for the paused track: in a one-track
		// playlist NEXT while paused reaches the same index and would otherwise resume instead of
		// loading the track again.
		currentIndex = -1;
		play(p.getCurrentIndex());
	}

	public void onPrepared(MediaPlayer mp) {
		// A callback from a player already released and replaced is ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		// Only Preparing starts playback; a pause during preparation leaves the player prepared
		// but paused.
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
			broadcastPosition(mp.getCurrentPosition());
		}
	}

	/**
	 * At the end of a track the playlist advances by its repeat and shuffle modes: the same track
	 * again for ONE_TRACK, round to the first for ALL_TRACKS, and a stop after the last for OFF.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		Playlist p = playlist;
		// A track no longer in the playlist has nowhere to advance from, so playback stops.
		if (p == null || !p.isValidIndex(currentIndex)) {
			stop();
			return;
		}
		// The playlist's current index goes back to the finished track before advancing.
		p.setCurrentIndex(currentIndex);
		p.advance(Playlist.AdvanceMode.AUTOMATIC);
		int next = p.getCurrentIndex();
		if (p.isValidIndex(next)) {
			// Cleared so play loads the track again even when ONE_TRACK returns the same index.
			currentIndex = -1;
			play(next);
		} else {
			stop();
		}
	}

	/** A media error stops playback; ERROR follows Stopped so the message stays shown */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail() {
		// Read before releasePlayer. The title is used only when a track was loaded; with none the
		// message gets an empty name.
		AudioItem item = currentItem;
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, item != null ? nowPlayingText : ""));
		broadcast(error);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Reset even when there is no player, so the flags never describe a released one.
		prepared = false;
		streaming = false;
	}

	/** Sets the state, stores it in the playlist and broadcasts STATE_CHANGED */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist p = playlist;
		if (p != null) {
			p.setPlaybackState(newState);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Carries the player type from the last PLAY or bind.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	/** Broadcasts stay inside the app */
	private void broadcast(Intent intent) {
		// Receivers' filters must list CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
