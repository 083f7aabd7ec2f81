/*
 * IntentService that loads the cache map on its worker thread from a private file in the format
 * AudioCacheMap.write produces, and reports the outcome by a broadcast limited to this package. A
 * missing or empty file name skips reading and sends ERROR. An unreadable or malformed file also
 * sends ERROR, while a file that does not exist yet gives an empty map and LOADED.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the file named in FILENAME, in the app's own files, and answers
 * with LOADED carrying the name and the map in AUDIO_CACHE, or with ERROR carrying the name. A file
 * not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public static final String ACTION_BROADCAST_LOADED = "com.selrinex.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_BROADCAST_ERROR = "com.selrinex.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
		// Stays null until a read succeeds, and that choice picks the broadcast action below.
		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0) {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				// No saved file yet, as on a first run: start from an empty map rather than fail.
				cache = new AudioCacheMap();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		Intent broadcast = new Intent(cache != null ? ACTION_BROADCAST_LOADED : ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The service listens only for broadcasts from this app.
		broadcast.setPackage(getPackageName());
		// The name is echoed back even when null, so the receiver can match the answer to its
		// request.
		broadcast.putExtra(AudioCacheService.FILENAME, fileName);
		if (cache != null) {
			broadcast.putExtra(AudioCacheService.AUDIO_CACHE, cache);
		}
		sendBroadcast(broadcast);
	}
}
