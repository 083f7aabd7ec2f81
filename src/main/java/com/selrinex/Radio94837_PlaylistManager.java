/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time. LOAD accepts a saved file only if its timestamp falls within a maximum age, EXPAND
 * rebuilds the current playlist from four string-array resources under the same id, and SAVE
 * writes the current playlist to a named file. Progress is kept as a PlaylistStatus in a volatile
 * field and in private SharedPreferences, which the static is* helpers read back. The working
 * playlist is a static field shared by all three actions, and every result is reported by a
 * broadcast carrying this manager's action prefix. CANCEL is handled in onStartCommand on the main
 * thread.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94837_PlaylistManager extends IntentService {

	// Constants
	private static final String ALBUM_RADIO94837 = "com.selrinex.Radio94837";
	/**
	 * This value doubles as the SharedPreferences file name under which the status is stored.
	 */
	private static final String APP_RADIO94837 = ALBUM_RADIO94837 + ".PlaylistManager";
	/**
	 * Actions and broadcasts carry this per-manager prefix, for example
	 * "com.selrinex.Radio94837.PlaylistManager.action.SAVE". Extras use the shared
	 * PACKAGE_EXTRAS prefix.
	 */
	private static final String PACKAGE_RADIO94837 = APP_RADIO94837 + ".";

	// Prefix of the extras, shared by all playlist managers
	private static final String PACKAGE_EXTRAS = "com.selrinex.PlaylistManager.";

	// Action constants
	private static final String ACTION_CANCEL = PACKAGE_RADIO94837 + "action.CANCEL";
	/**
	 * Both onStartCommand and onHandleIntent compare the action with equals, so an intent must
	 * carry one of these exact strings.
	 */
	private static final String ACTION_EXPAND = PACKAGE_RADIO94837 + "action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE_RADIO94837 + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_RADIO94837 + "action.SAVE";

	// Broadcast constants
	private static final String BROADCAST_ERROR =
		PACKAGE_RADIO94837 + "broadcast.ERROR";
	/**
	 * Receivers get the new playlist id with PLAYLIST_EXPANDED, the filename with PLAYLIST_LOADED
	 * and PLAYLIST_SAVED, and the status name with ERROR and PLAYLIST_NOT_LOADED.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_RADIO94837 + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PACKAGE_RADIO94837 + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		PACKAGE_RADIO94837 + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		PACKAGE_RADIO94837 + "broadcast.PLAYLIST_SAVED";

	// Extra constants
	private static final String EXTRA_DESCRIPTIONS_RS_ID = PACKAGE_EXTRAS + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 * These resource-id extras name string arrays, default to 0 when absent, and are read only by
	 * the EXPAND branch.
	 */
	private static final String EXTRA_FILES_RS_ID = PACKAGE_EXTRAS + "extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = PACKAGE_EXTRAS + "extra.FILENAME"; //$NON-NLS-1$
	/**
	 * Zero or a negative value switches the freshness check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = PACKAGE_EXTRAS + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_EXTRAS + "extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_EXTRAS + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * Carries the name of a PlaylistStatus, such as "ERROR_LOADING", in the error and not-loaded
	 * broadcasts.
	 */
	private static final String EXTRA_STATUS = PACKAGE_EXTRAS + "extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RS_ID = PACKAGE_EXTRAS + "extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RS_ID = PACKAGE_EXTRAS + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	// Shared Preferences Keys
	private static final String SP_FILENAME_PLAYLIST_MANAGER = APP_RADIO94837;
	/**
	 * setStatus writes PlaylistStatus.name() under this key, and getStatus reads it back.
	 */
	private static final String SP_STATUS = "STATUS"; //$NON-NLS-1$


	// Static variables
	private static Playlist oPlaylistCurrent;

	/**
	 * Being static, the playlist outlives each service instance; LOAD and EXPAND set it, and
	 * EXPAND and SAVE start from it.
	 */
	static void setCurrentPlaylist(Playlist oPlaylist) { oPlaylistCurrent = oPlaylist; }
	static Playlist getCurrentPlaylist() { return oPlaylistCurrent; }

	// Instance variables
	private volatile Playlist.PlaylistBuilder oPlaylistBuilder;
	/**
	 * The worker thread assigns these task fields, and the main thread cancels them from onDestroy
	 * or onStartCommand, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader oPlaylistLoader;
	/**
	 * The main thread checks this copy of the last status to keep a running save from being
	 * cancelled.
	 */
	private volatile PlaylistStatus oStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset after a CANCEL, so any LOAD or EXPAND that this instance handles afterwards is
	 * reported as cancelled.
	 */
	private volatile boolean bCancelRequested;


	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Radio94837_PlaylistManager() {
		super("Radio94837_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

	}

	/**
	 * Work may still be running on the worker thread, so this only flags the tasks as cancelled,
	 * and the loader is spared while a save is in progress.
	 */
	@Override
	public void onDestroy() {

		// Do not touch the loader if a save is in process.
		if (oStatus != PlaylistStatus.SAVING) {

			// Cancel loading or saving
			if (oPlaylistLoader != null) {

				if (oPlaylistLoader.isPending()
					|| oPlaylistLoader.isRunning()) {

					// The loader is cancelled by setting its state; the worker sees this through
					// isCancelled once load returns.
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
	 * CANCEL is handled here, before IntentService queues the intent, because the queue would
	 * otherwise hold it until the current work finished; super still receives the intent, and
	 * onHandleIntent does nothing for it.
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
	 * Only one intent runs at a time on the worker thread, so the three actions never overlap in
	 * one instance.
	 */
	@Override
	protected void onHandleIntent(Intent oIntentWork) {

		if (oIntentWork == null)
			return;

		String sAction = oIntentWork.getAction();

		if (ACTION_LOAD.equals(sAction)) {

			// Storing LOADING before the filename is validated lets isLoadingOrExpanding report
			// the load right away.
			setStatus(PlaylistStatus.LOADING);

			// Parameters
			String sFilenameLoad = oIntentWork.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
			long oMaxAgeMillis = oIntentWork.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000L);

			// A null or empty filename is reported as ERROR_LOADING without any load attempt.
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

				// Once cancellation is seen, the loaded playlist is discarded and the current one
				// stays unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(sFilenameLoad, null);
				return;
			}

			// oStatus now holds the reason a null came back, such as STALE, NOT_FOUND or
			// ERROR_LOADING, and receivers get it in the not-loaded broadcast.
			if (oPlaylist != null) {

				// Set the current playlist
				if (oPlaylist != null) {

					// Broadcast playlist loaded

					Intent oIntentNotify = new Intent();

					oIntentNotify.setAction(BROADCAST_PLAYLIST_LOADED);
					oIntentNotify.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before sending, so a receiver calling getCurrentPlaylist sees the newly
					// loaded playlist.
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

			// EXPAND works on the static current playlist and fails as ERROR_EXPANDING when none
			// has been set.
			Playlist oPlaylistBeforeExpand = oPlaylistCurrent;

			if (oPlaylistBeforeExpand == null) {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Saved now so that the cancel and failure broadcasts below can identify the playlist
			// being expanded.
			String sPlaylistIdBeforeExpand = oPlaylistBeforeExpand.getId();

			boolean bError = false;

			// Parms
			int pFilesResId = oIntentWork.getIntExtra(EXTRA_FILES_RS_ID, 0);
			int pTitlesResId = oIntentWork.getIntExtra(EXTRA_TITLES_RS_ID, 0);
			int pDescriptionsResId = oIntentWork.getIntExtra(EXTRA_DESCRIPTIONS_RS_ID, 0);
			int pTrackTypesResId = oIntentWork.getIntExtra(EXTRA_TRACK_TYPES_RS_ID, 0);
			String sFilenameSave = oIntentWork.getStringExtra(EXTRA_FILENAME);
			// The save runs only if SAVE_AFTER_EXPANDING is true and the filename is not ""; a
			// null filename still reaches savePlaylist, which reports ERROR_SAVING.
			boolean bSaveLocal = !"".equals(sFilenameSave) && oIntentWork.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A CANCEL that arrived earlier stops the expansion before the builder is created.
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

							// The result keeps the old id, name and description and gets its
							// tracks from the four resource arrays in order.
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

				// Checked before the result, so a cancelled builder always yields
				// CANCELLED_EXPANDING, even if build produced a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sPlaylistIdBeforeExpand);
				return;
			}

			// A requested save follows the EXPANDED broadcast, so listeners may then receive a
			// second broadcast, PLAYLIST_SAVED or ERROR.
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

			// The save fails as ERROR_SAVING if no playlist is current or the filename is null or
			// empty.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(oPlaylistCurrent, oIntentWork.getStringExtra(EXTRA_FILENAME));


		} else if (ACTION_CANCEL.equals(sAction)) {

			// Already handled in onStartCommand()

		}
		
	}

	/** Internal Methods */

	private Playlist loadPlaylist(String sFilename, long oMaxAgeMillis) {

		// Null is returned unless the file loads, is not cancelled and is within the maximum age;
		// apart from cancellation, oStatus then records why.
		Playlist oPlaylist = null;

		// Create the loader
		oPlaylistLoader = new Playlist.PlaylistLoader();

		if (oPlaylistLoader != null) {

			try {
				// Open the file, extract metadata
				long lMillisNow = System.currentTimeMillis();
				// Reading the time before load means the duration of the load is not added to the
				// playlist's age.
				oPlaylistLoader.load(this, sFilename);

				// Loader may have returned because cancelled
				if (!oPlaylistLoader.isCancelled()
						&& !oPlaylistLoader.hasFailed()) {

					// Example with a maximum of 86,400,000 ms: an age of 1,000 ms is FRESH; an age
					// of 100,000,000 ms, or any negative age, is STALE.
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

				// This handler precedes the IOException one, so a missing file is reported as
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return oPlaylist;
	}

	/**
	 * Saves through a PlaylistLoader wrapping the playlist and broadcasts PLAYLIST_SAVED; a null
	 * playlist, a null or empty name, or an IOException leads to ERROR_SAVING and an error
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist oPlaylist, String sFilenameSave) {

		if (oPlaylist != null) {

			// Save playlist

			if (sFilenameSave != null
					&& !"".equals(sFilenameSave)) {

				setStatus(PlaylistStatus.SAVING);

				// Create loader
				oPlaylistLoader = new Playlist.PlaylistLoader(oPlaylist);

				if (oPlaylistLoader == null)
					return;

				try {
					// The status is already SAVING, so a CANCEL or onDestroy arriving now does not
					// touch this loader.
					oPlaylistLoader.save(this, sFilenameSave);

					// Reached only if save did not throw.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the save and the filename only if successful
					Intent oIntentNotify = new Intent();

					oIntentNotify.setAction(BROADCAST_PLAYLIST_SAVED);
					oIntentNotify.addCategory(Intent.CATEGORY_DEFAULT);

					oIntentNotify.putExtra(EXTRA_FILENAME, sFilenameSave);

					sendBroadcast(oIntentNotify);

					// Skips the ERROR_SAVING reporting below, which handles only failed cases.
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
	 * The commit is synchronous on the calling thread, so getStatus called from another context
	 * afterwards sees the new value, even after the service has stopped.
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
	 * UNKNOWN is returned when nothing has been stored yet; a stored value must match a
	 * PlaylistStatus name, since valueOf parses it.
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
	 * An expansion with a save passes EXPANDING, then EXPANDED, then SAVING, so this is false only
	 * during the short EXPANDED step between them.
	 */
	static boolean isSavingOrExpanding(ContextWrapper oContext) {

		PlaylistStatus oStatus = getStatus(oContext);

		return oStatus == PlaylistStatus.SAVING
				|| oStatus == PlaylistStatus.EXPANDING;

	}

	/**
	 * The status name is always included; the filename, used by load and save errors, and the
	 * playlist id, used by expand errors, are added only when non-null.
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
