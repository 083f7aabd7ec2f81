/*
 * Handles playlist load, expand and save requests on the IntentService worker thread and
 * broadcasts each outcome under its own action names. CANCEL is dealt with immediately in
 * onStartCommand: it sets a flag and cancels the active loader or builder, and the worker checks
 * these between steps. One static playlist links the requests: LOAD and EXPAND replace it on
 * success, while EXPAND and SAVE work from it, so a load or setCurrentPlaylist must come first.
 * Statuses go to a volatile field and to this class's own SharedPreferences file, which the static
 * helpers read.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio97426_PlaylistManager extends IntentService {
	/**
	 * Points to the loader of the most recent load or save. It is volatile since the main thread
	 * alters its state during CANCEL or onDestroy while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by a CANCEL request on the main thread and polled by the worker, hence volatile.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the latest status. It guards against cancelling a save and supplies the STATUS extra
	 * for error broadcasts.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	/**
	 * Static and shared across instances and the static accessors. It is replaced only by a
	 * successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	public Radio97426_PlaylistManager() {
		super("Radio97426_PlaylistManager");
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Pass-through 'get' and 'set' methods for the Service
	///////////////////////////////////////////////////////////////////////////////////////////////
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A running save is left alone. Only a pending or running load is flagged cancelled, and
		// its state is assigned directly.
		if(status!=PlaylistStatus.SAVING && fileTask!=null && (fileTask.isPending() || fileTask.isRunning())) {fileTask.state=Playlist.PlaylistLoader.TaskState.CANCELLED;}
		if(expandTask!=null && (expandTask.isPending() || expandTask.isRunning())) {expandTask.cancel();}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//	Cancellation is flagged here because 'onHandleIntent()' runs on the worker thread
		if(intent!=null) {
			final String action=intent.getAction();
			// Handled on the main thread, so the flags change while the worker may still be inside
			// onHandleIntent.
			if("com.selrinex.Radio97426.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested=true;
				if(status!=PlaylistStatus.SAVING && fileTask!=null) {fileTask.state=Playlist.PlaylistLoader.TaskState.CANCELLED;}
				if(expandTask!=null) {expandTask.cancel();}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super. onHandleIntent has no branch for it, so it
		// ends there without effect.
		return(super.onStartCommand(intent, flags, startId));
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action=intent.getAction();
			Intent broadcastIntent;
			String filename;
			Playlist playlist=null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			boolean saveAfterExpanding;
			String[] files, titles, descriptions, trackTypes;
			
			
			if("com.selrinex.Radio97426.PlaylistManager.action.LOAD".equals(action)) {
				//	Load a pre-built playlist
				long maxAgeMillisecs;

				// LOADING is persisted first, so getStatus shows it even when the filename check
				// below fails.
				setStatus(PlaylistStatus.LOADING);
				filename=intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours. A value of zero or less disables the
				// staleness test.
				maxAgeMillisecs=intent.getLongExtra("com.selrinex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename!=null && !"".equals(filename)) {
					// Runs synchronously on the worker. A CANCEL meanwhile marks fileTask
					// cancelled, so the check below reports a cancellation even when a playlist
					// was returned.
					playlist=loadPlaylist(filename, maxAgeMillisecs);
					//	'cancelRequested' may be written to asynchronously
					if(cancelRequested||
						(fileTask!=null && fileTask.isCancelled()) ||
						(expandTask!=null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist!=null) {
						if(playlist!=null) {
							broadcastIntent=new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned only on an uncancelled success. After a failure, EXPAND and
							// SAVE still use the earlier playlist.
							currentPlaylist=playlist;
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
				            sendBroadcast(broadcastIntent);
						}
					} else {
						broadcastIntent=new Intent();
						broadcastIntent.setAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is rejected here without any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.selrinex.Radio97426.PlaylistManager.action.EXPAND".equals(action)) {
				String playlistId;
				
				//	Expand the most-recently loaded and/or saved playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Null if no playlist has been loaded, expanded or set, which leads to the final
				// error branch.
				playlist=currentPlaylist;
				if(playlist!=null) {
					playlistId=playlist.getId();
					filesResId=intent.getIntExtra("com.selrinex.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId=intent.getIntExtra("com.selrinex.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId=intent.getIntExtra("com.selrinex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId=intent.getIntExtra("com.selrinex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename=intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME");
					// Example: a null filename passes the "".equals test, so the boolean extra
					// decides, and savePlaylist then reports ERROR_SAVING. An empty name disables
					// saving.
					saveAfterExpanding=(!"".equals(filename) && intent.getBooleanExtra("com.selrinex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					//	Execute expansion of the currently loaded/saved playlist only if not yet cancelled
					if(cancelRequested) {
						// The status set here makes the later check skip a duplicate error
						// broadcast.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist=null;
					} else if(playlist!=null) {
						final Resources res=getResources();
						if(res!=null) {
							// The builder copies the id, name, tracks and
							// description, then appends the resource tracks, so the expanded playlist
							// keeps the same id.
							expandTask=new Playlist.PlaylistBuilder(playlist.getId(), playlist.getName());
							if(expandTask!=null) {
								// The arrays are fetched after the builder is created. addTracks
								// appends them behind the copied tracks.
								files=res.getStringArray(filesResId);
								titles=res.getStringArray(titlesResId);
								descriptions=res.getStringArray(descriptionsResId);
								trackTypes=res.getStringArray(trackTypesResId);
								playlist=expandTask.setTracks(playlist.getTracks())
						  						.setDescription(playlist.getDescription())
						  						.addTracks(files, titles, descriptions, trackTypes)
						  						.build();
							} else {
								playlist=null;
							}
						} else {
							playlist=null;
						}
					}
					//	Communicate success or failure to complete expansion
					//	'expandTask.isCancelled()' may be changed to true asynchronously
					if(status==PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before the build
					} else if(expandTask!=null && expandTask.isCancelled()) {
						// This reports a CANCEL received while build() ran, even though a playlist
						// came back.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist!=null) {
						// EXPANDED is stored first. A following save replaces it with SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist!=null) {
							broadcastIntent=new Intent();
							broadcastIntent.setAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;
							broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID",
														playlist.getId());
								
				            sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast has no filename or id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.selrinex.Radio97426.PlaylistManager.action.SAVE".equals(action)) {
				// While the status is SAVING, CANCEL and onDestroy do not touch fileTask's state.
				setStatus(PlaylistStatus.SAVING);
				// A missing playlist or filename results in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.selrinex.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	Internal implementation methods for performing actions
	///////////////////////////////////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist=null;
		
		try {
			long now, ageMs;
			
			// Stored in the field before load() so that a CANCEL from the main thread can flag it.
			fileTask=new Playlist.PlaylistLoader();
			if(fileTask!=null) {
				// The clock is read before loading, so the age is measured from the start of the
				// request.
				now=System.currentTimeMillis();
				fileTask.load(this, filename);
				if(!fileTask.isCancelled() && !fileTask.hasFailed()) {
					ageMs=now-fileTask.timestamp;
					// Example: with a limit of 86400000, a timestamp 90000000 ms ago gives STALE
					// and returns null. A timestamp ahead of now gives a negative age, which is
					// also stale.
					if(maxAgeMillisecs>0 && (ageMs<0 || ageMs>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if(fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}
	/**
	 * A successful save returns right after the SAVED broadcast. Invalid arguments and
	 * IOExceptions both reach ERROR_SAVING at the bottom.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist!=null &&
			filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This save loader takes the place of any load task held in fileTask.
			fileTask=new Playlist.PlaylistLoader(playlist);
			if(fileTask==null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent=new Intent();
				broadcastIntent.setAction("com.selrinex.Radio97426.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() is synchronous, so the stored value is visible to getStatus as soon as this
	 * returns. The preferences file name is unique to this class.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		final SharedPreferences preferences=getSharedPreferences("com.selrinex.Radio97426.PlaylistManager",
																	MODE_PRIVATE);
		if(preferences!=null) {
			final SharedPreferences.Editor editor=preferences.edit();
			if(editor!=null) {
				//	Save the enumerated status
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * UNKNOWN is returned when nothing was ever stored. Stored strings come only from name(), so
	 * valueOf maps them back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper service) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences=service.getSharedPreferences("com.selrinex.Radio97426.PlaylistManager",
																			MODE_PRIVATE);
		if(preferences!=null) {
			if(preferences.contains("STATUS")) {
				status=PlaylistStatus.valueOf(preferences.getString("STATUS",
																		PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status);
	}
	/**
	 * These helpers read the persisted value rather than the field, so they reflect the last
	 * status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper service) {
		return(getStatus(service)==PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		final PlaylistStatus status=getStatus(service);
		return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper service) {
		final PlaylistStatus status=getStatus(service);
		return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	/**
	 * The STATUS extra comes from the field, so callers set the status first. A filename or id is
	 * included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent=new Intent();
		broadcastIntent.setAction("com.selrinex.Radio97426.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null) {broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.FILENAME", filename);}
		if(playlistId!=null) {broadcastIntent.putExtra("com.selrinex.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
 		sendBroadcast(broadcastIntent);
 	}
}
