/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * keeps it only if it is younger than a maximum age. EXPAND rebuilds the current playlist from
 * four string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so other
 * components can poll it through the static getStatus helpers, and each outcome is announced by a
 * broadcast named with this manager's prefix. The loaded or expanded playlist lives in a static
 * field, so EXPAND and SAVE depend on an earlier LOAD, EXPAND or setCurrentPlaylist; a CANCEL
 * intent is acted on at once in onStartCommand.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94836_PlaylistManager extends IntentService {

	// Constants
	private static final String ALBUM_RADIO94836 = "com.selrinex.Radio94836";
	/**
	 * Besides prefixing actions and broadcasts, this string is also the name of the
	 * SharedPreferences file that holds the status.
	 */
	private static final String APP_RADIO94836 = ALBUM_RADIO94836 + ".PlaylistManager";
	/**
	 * Actions and broadcasts carry this per-manager prefix, for example
	 * "com.selrinex.Radio94836.PlaylistManager.action.LOAD". Extras use the shared
	 * PACKAGE_EXTRAS prefix instead.
	 */
	private static final String PACKAGE_RADIO94836 = APP_RADIO94836 + ".";

	// Prefix of the extras, shared by all playlist managers
	private static final String PACKAGE_EXTRAS = "com.selrinex.PlaylistManager.";

	// Action constants
	private static final String ACTION_CANCEL = PACKAGE_RADIO94836 + "action.CANCEL";
	/**
	 * onStartCommand and onHandleIntent match actions with equals, so senders must use these exact
	 * strings.
	 */
	private static final String ACTION_EXPAND = PACKAGE_RADIO94836 + "action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE_RADIO94836 + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_RADIO94836 + "action.SAVE";

	// Broadcast constants
	private static final String BROADCAST_ERROR =
		PACKAGE_RADIO94836 + "broadcast.ERROR";
	/**
	 * PLAYLIST_EXPANDED carries the new playlist id in EXTRA_PLAYLIST_ID, PLAYLIST_LOADED and
	 * PLAYLIST_SAVED carry the filename, and PLAYLIST_NOT_LOADED and ERROR also carry the status
	 * name; every broadcast adds CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_RADIO94836 + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_RADIO94836 + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_RADIO94836 + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE_RADIO94836 + "broadcast.PLAYLIST_SAVED";

	// Extra constants
	private static final String EXTRA_DESCRIPTIONS_RS_ID = PACKAGE_EXTRAS + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 * The four *_RES_ID extras are string-array resource ids read with getIntExtra, defaulting to
	 * 0, and are used only by EXPAND.
	 */
	private static final String EXTRA_FILES_RS_ID = PACKAGE_EXTRAS + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = PACKAGE_EXTRAS + "extra.FILENAME"; //$NON-NLS-1$
	/**
	 * A value of zero or less turns the age check in loadPlaylist off, so any file age is
	 * accepted.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = PACKAGE_EXTRAS + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_EXTRAS + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_EXTRAS + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * Holds PlaylistStatus.name(), for example "STALE" or "NOT_FOUND", so receivers can tell why a
	 * load or save ended.
	 */
	private static final String EXTRA_STATUS = PACKAGE_EXTRAS + "extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RS_ID = PACKAGE_EXTRAS + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RS_ID = PACKAGE_EXTRAS + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	// Shared Preferences file name
	private static final String SP_FILENAME_PLAYLIST_MANAGER = APP_RADIO94836;

	// Shared Preferences Keys
	private static final String SP_STATUS = "STATUS";


	// Static variables
	private static Playlist oPlaylistCurrent;

	/**
	 * The current playlist is static, so it outlives each service instance; LOAD and EXPAND
	 * replace it, and EXPAND and SAVE read it.
	 */
	static void setCurrentPlaylist(Playlist oPlaylist) { oPlaylistCurrent = oPlaylist; }
	static Playlist getCurrentPlaylist() { return oPlaylistCurrent; }

	// Instance variables
	private volatile Playlist.PlaylistBuilder oPlaylistBuilder;
	/**
	 * The builder and loader fields are reassigned on the worker thread and marked cancelled from
	 * the main thread by onDestroy and onStartCommand, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader oPlaylistLoader;
	/**
	 * Mirrors the last value written by setStatus; the main thread reads it to decide whether the
	 * loader may be cancelled.
	 */
	private volatile PlaylistStatus oStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL command and never cleared, so once set, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean bCancelRequested;


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio94836_PlaylistManager() {
		super("Radio94836_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	/**
	 * Runs on the main thread while onHandleIntent may still be working, so it only marks tasks
	 * cancelled and lets the worker notice it.
	 */
	@Override
	public void onDestroy() {

		// Do not touch the loader if a save is in process.
		if (oStatus != PlaylistStatus.SAVING) {

			// Cancel loading or saving
			if (oPlaylistLoader != null) {

				if (oPlaylistLoader.isPending()
					|| oPlaylistLoader.isRunning()) {

					// Cancelling the loader means setting its state; loadPlaylist and
					// onHandleIntent test isCancelled after load returns.
					oPlaylistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

				}

			}

		}

		// Cancel expanding
		if (oPlaylistBuilder != null) {

			if (oPlaylistBuilder.isPending()
				|| oPlaylistBuilder.isRunning()) {

				oPlaylistBuilder.cancel();

			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so CANCEL takes effect
	 * immediately instead of waiting behind the work it should stop; the intent still goes to
	 * super and may later reach onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent oIntentCommand, int pFlags, int iStartId) {

		if (oIntentCommand != null) {

			String sAction = oIntentCommand.getAction();

			if (ACTION_CANCEL.equals(sAction)) {

				// Set the flag
				bCancelRequested = true;

				// Cancel the loader
				if (oStatus != PlaylistStatus.SAVING && oPlaylistLoader != null)
					oPlaylistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;

				// Cancel the builder
				if (oPlaylistBuilder != null)
					oPlaylistBuilder.cancel();

				// Stop the service
				stopSelf();

			}

		}

		return super.onStartCommand(oIntentCommand, pFlags, iStartId);
	}

	/**
	 * Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
	 * overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent oIntentWork) {

		if (oIntentWork == null)
			return;

		String sAction = oIntentWork.getAction();

		if (ACTION_LOAD.equals(sAction)) {

			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// the work as soon as it begins.
			setStatus(PlaylistStatus.LOADING);

			// Parameters
			String sFilenameLoad = oIntentWork.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			long oMaxAgeMillis = oIntentWork.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000L);

			// A missing or empty filename ends as ERROR_LOADING; broadcastError then leaves out
			// the filename extra if it is null.
			if (sFilenameLoad == null || "".equals(sFilenameLoad)) {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(sFilenameLoad, null);
				return;
			}

			// Load playlist

			Playlist oPlaylist = loadPlaylist(sFilenameLoad, oMaxAgeMillis);

			// Loader may have returned because cancelled
			if (this.bCancelRequested
					|| oPlaylistLoader != null && oPlaylistLoader.isCancelled()
					|| oPlaylistBuilder != null && oPlaylistBuilder.isCancelled()) {

				// Cancellation takes priority over the result: even a fully loaded playlist is
				// dropped and does not become current if CANCEL arrived meanwhile.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(sFilenameLoad, null);
				return;
			}

			// A null result means the file was stale, missing or unreadable, or the loader failed;
			// oStatus says which, and it is sent in the not-loaded broadcast.
			if (oPlaylist != null) {

				// Set the current playlist
				if (oPlaylist != null) {

					// Broadcast playlist loaded

					Intent oIntentNotify = new Intent();

					oIntentNotify.setAction(BROADCAST_PLAYLIST_LOADED);
					oIntentNotify.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist becomes current before the broadcast goes out, so receivers
					// that call getCurrentPlaylist see the new one.
					setCurrentPlaylist(oPlaylist);

					oIntentNotify.putExtra(EXTRA_FILENAME, sFilenameLoad);

					sendBroadcast(oIntentNotify);

				}

			} else {

				// Broadcast playlist not loaded

				Intent oIntentNotify = new Intent();

				oIntentNotify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				oIntentNotify.addCategory(Intent.CATEGORY_DEFAULT);

				oIntentNotify.putExtra(EXTRA_STATUS, oStatus.name());
				oIntentNotify.putExtra(EXTRA_FILENAME, sFilenameLoad);

				sendBroadcast(oIntentNotify);

			}

		} else if (ACTION_EXPAND.equals(sAction)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist oPlaylistAfterExpand = null;

			// Expansion starts from the static current playlist; without one it fails as
			// ERROR_EXPANDING with only the status in the broadcast.
			Playlist oPlaylistBeforeExpand = oPlaylistCurrent;

			if (oPlaylistBeforeExpand == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The old id is kept so that every later error broadcast for this expansion can name
			// the playlist that failed.
			String sPlaylistIdBeforeExpand = oPlaylistBeforeExpand.getId();

			boolean bError = false;

			// Parms
			int pFilesResId = oIntentWork.getIntExtra(EXTRA_FILES_RS_ID, 0);
			int pTitlesResId = oIntentWork.getIntExtra(EXTRA_TITLES_RS_ID, 0);
			int pDescriptionsResId = oIntentWork.getIntExtra(EXTRA_DESCRIPTIONS_RS_ID, 0);
			int pTrackTypesResId = oIntentWork.getIntExtra(EXTRA_TRACK_TYPES_RS_ID, 0);
			String sFilenameSave = oIntentWork.getStringExtra(EXTRA_FILENAME);
			// A save after expanding needs SAVE_AFTER_EXPANDING set to true and a filename other
			// than ""; savePlaylist turns a null filename into ERROR_SAVING.
			boolean bSaveLocal = !"".equals(sFilenameSave) && oIntentWork.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A CANCEL received before this point ends the expansion before any resources are
			// read.
			if (this.bCancelRequested) {

				// Cancel requested through onStartCommand()

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, oPlaylistBeforeExpand.getId());
				return;

			} else {

				// Expand playlist

				bError = oPlaylistBeforeExpand == null;

				if (!bError) {

					// Fetch from resources

					Resources oResources = getResources();

					bError = oResources == null;

					if (!bError) {

						// Build the playlist

						oPlaylistBuilder =
								new Playlist.PlaylistBuilder(oPlaylistBeforeExpand.getId(),
										oPlaylistBeforeExpand.getName());

						bError = oPlaylistBuilder == null;

						if (!bError) {

							// Add Files

							String[] iFiles = oResources.getStringArray(pFilesResId);
							String[] iTitles = oResources.getStringArray(pTitlesResId);
							String[] iDescriptions = oResources.getStringArray(pDescriptionsResId);
							String[] iTrackTypes = oResources.getStringArray(pTrackTypesResId);

							// The builder keeps the old playlist's id, name and description and
							// takes the tracks from the four resource arrays, so the expanded
							// playlist replaces the old one under the same id.
							oPlaylistAfterExpand =
									oPlaylistBuilder
											.setDescription(oPlaylistBeforeExpand.getDescription())
											.addTracks(iFiles, iTitles, iDescriptions, iTrackTypes)
											.build();
						}
					}

				}

			}

			// Builder may have returned because cancelled
			if (oPlaylistBuilder != null && oPlaylistBuilder.isCancelled()) {

				// This check comes before the null test, so a cancelled build is reported as
				// CANCELLED_EXPANDING even if build returned a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sPlaylistIdBeforeExpand);
				return;
			}

			// EXPANDED is stored before the broadcast; a requested save then moves the status on
			// to SAVING and then to SAVED or ERROR_SAVING.
			if (oPlaylistAfterExpand != null) {

				// Set status
				setStatus(PlaylistStatus.EXPANDED);

				// Set the playlists, broadcast expanded

				if (oPlaylistAfterExpand != null) {

					// Broadcast the expanded playlist
					Intent oIntentNotify = new Intent();

					oIntentNotify.setAction(BROADCAST_PLAYLIST_EXPANDED);
					oIntentNotify.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(oPlaylistAfterExpand);

					oIntentNotify.putExtra(EXTRA_PLAYLIST_ID, oPlaylistAfterExpand.getId());

					sendBroadcast(oIntentNotify);

				}

				// Save playlist, if so requested
				if (bSaveLocal)
					savePlaylist(oPlaylistAfterExpand, sFilenameSave);


			} else {

				// Set status
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast error
				broadcastError(null, sPlaylistIdBeforeExpand);

			}

		} else if (ACTION_SAVE.equals(sAction)) {

			// A null current playlist, or a null or empty filename, makes savePlaylist end as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(oPlaylistCurrent, oIntentWork.getStringExtra(EXTRA_FILENAME));


		} else if (ACTION_CANCEL.equals(sAction)) {

			// Already handled in onStartCommand()

		}
		
	}

	/** Internal Methods */

	private Playlist loadPlaylist(String sFilename, long oMaxAgeMillis) {

		// Returns a playlist only if the file loaded, was not cancelled and is fresh; any other
		// outcome returns null, and except for cancellation the reason is left in oStatus.
		Playlist oPlaylist = null;

		// Create the loader
		oPlaylistLoader = new Playlist.PlaylistLoader();

		if (oPlaylistLoader != null) {

			try {
				// Open the file, extract metadata
				long lMillisNow = System.currentTimeMillis();
				// The clock is read before load, so time spent loading does not count toward the
				// file's age.
				oPlaylistLoader.load(this, sFilename);

				// Loader may have returned because cancelled
				if (!oPlaylistLoader.isCancelled()
						&& !oPlaylistLoader.hasFailed()) {

					// Example with the default maximum of 86,400,000 ms: an age of 3,600,000 ms is
					// FRESH, while 90,000,000 ms, or a negative age from a timestamp ahead of the
					// clock, is STALE.
					long oAgeMillis = lMillisNow - oPlaylistLoader.timestamp;

					// Use the playlist only if it is not older than the maximum age.
					if (oMaxAgeMillis > 0
							&& (oAgeMillis < 0
							|| oAgeMillis > oMaxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {

						// Build playlist
						oPlaylist = oPlaylistLoader.getPlaylist(this);

						// Set the status
						setStatus(PlaylistStatus.FRESH);

					}

				} else if (oPlaylistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

			} catch (FileNotFoundException e) {

				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return oPlaylist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built from it and broadcasts PLAYLIST_SAVED
	 * with the filename; a null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist oPlaylist, String sFilenameSave) {

		if (oPlaylist != null) {

			// Save playlist

			if (sFilenameSave != null
					&& !"".equals(sFilenameSave)) {

				// The status becomes SAVING before the loader field is reassigned, so the new
				// saver is never visible while cancellation is still allowed.
				setStatus(PlaylistStatus.SAVING);

				// Create loader
				oPlaylistLoader = new Playlist.PlaylistLoader(oPlaylist);

				if (oPlaylistLoader == null)
					return;

				try {
					// The field now holds the saving loader, which onDestroy and a cancel leave
					// alone while the status is SAVING.
					oPlaylistLoader.save(this, sFilenameSave);

					// SAVED is stored only after save returns without throwing.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the save and the filename only if successful
					Intent oIntentNotify = new Intent();

					oIntentNotify.setAction(BROADCAST_PLAYLIST_SAVED);
					oIntentNotify.addCategory(Intent.CATEGORY_DEFAULT);

					oIntentNotify.putExtra(EXTRA_FILENAME, sFilenameSave);

					sendBroadcast(oIntentNotify);

					// Returning here means the ERROR_SAVING code below runs only for the failed
					// cases.
					return;

				} catch (IOException e) {

					e.printStackTrace();

				}

			}
		}

		// Set status
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast error
		broadcastError(sFilenameSave, null);
	}

	/**
	 * Updates the field and commits the status synchronously to SharedPreferences, so the static
	 * helpers can read it from any context in the process, even after this service is destroyed.
	 */
	private void setStatus(PlaylistStatus oStatus) {

		this.oStatus = oStatus;

		SharedPreferences oSettings =
				getSharedPreferences(SP_FILENAME_PLAYLIST_MANAGER, MODE_PRIVATE);

		if (oSettings != null) {

			SharedPreferences.Editor oEditor = oSettings.edit();

			if (oEditor != null) {

				oEditor.putString(SP_STATUS, oStatus.name());

				oEditor.commit();

			}
		}
	}

	/**
	 * Reads the status that setStatus last committed; a missing key gives UNKNOWN, and the stored
	 * text has to be a PlaylistStatus name because valueOf parses it.
	 */
	static PlaylistStatus getStatus(ContextWrapper oContext) {

		PlaylistStatus oStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences oSettings =
				oContext.getSharedPreferences(SP_FILENAME_PLAYLIST_MANAGER, MODE_PRIVATE);

		if (oSettings != null) {

			if (oSettings.contains(SP_STATUS)) {

				String sStatus = oSettings.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());

				oStatus = PlaylistStatus.valueOf(sStatus);

			} else
				oStatus = PlaylistStatus.UNKNOWN;

		}

		return oStatus;
	}

	static boolean isExpanding(ContextWrapper oContext) {

		return getStatus(oContext) == PlaylistStatus.EXPANDING;

	}

	static boolean isLoadingOrExpanding(ContextWrapper oContext) {

		PlaylistStatus oStatus = getStatus(oContext);

		return oStatus == PlaylistStatus.LOADING
			|| oStatus == PlaylistStatus.EXPANDING;

	}

	/**
	 * An EXPAND that saves afterwards goes from EXPANDING through EXPANDED to SAVING, so this
	 * reports true in both working phases but not in the EXPANDED step between them.
	 */
	static boolean isSavingOrExpanding(ContextWrapper oContext) {

		PlaylistStatus oStatus = getStatus(oContext);

		return oStatus == PlaylistStatus.SAVING
				|| oStatus == PlaylistStatus.EXPANDING;

	}

	/**
	 * Load and save errors pass the filename, and expand errors pass the old playlist id; each
	 * extra is added only when it is non-null, next to the current status name.
	 */
	private void broadcastError(String sFilename, String sPlaylistIdBeforeExpand) {

		Intent oIntentNotifyError = new Intent();

		oIntentNotifyError.setAction(BROADCAST_ERROR);
		oIntentNotifyError.addCategory(Intent.CATEGORY_DEFAULT);

		oIntentNotifyError.putExtra(EXTRA_STATUS, oStatus.name());

		if (sFilename != null)
			oIntentNotifyError.putExtra(EXTRA_FILENAME, sFilename);

		if (sPlaylistIdBeforeExpand != null)
			oIntentNotifyError.putExtra(EXTRA_PLAYLIST_ID, sPlaylistIdBeforeExpand);

		sendBroadcast(oIntentNotifyError);

	}

}
