/*
 * IntentService that writes a parcelled cache map to a private file on its worker thread,
 * replacing what the file held, and reports the outcome by a broadcast limited to this package. A
 * missing file name or map skips writing and sends ERROR.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map given in AUDIO_CACHE to the file named in FILENAME, in the app's own
 * files, and answers with SAVED or ERROR carrying that name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String ACTION_BROADCAST_SAVED = "com.selrinex.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.selrinex.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
		final AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE);
		boolean saved = false;
		if (fileName != null && fileName.length() > 0 && cache != null) {
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
				cache.write(out);
				// Closing inside the try flushes the buffer, so a failed flush counts as an error;
				// out is then cleared so finally does not close it again.
				out.close();
				out = null;
				// Set only after the close succeeded.
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		Intent broadcast = new Intent(saved ? ACTION_BROADCAST_SAVED : ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The service listens only for broadcasts from this app.
		broadcast.setPackage(getPackageName());
		// Only the name goes back, never the map.
		broadcast.putExtra(AudioCacheService.FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
