/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound kind, and copyToMediaStore writes the bytes from open into a new media store
 * entry. Only once that entry exists is it made the default for the kind. Any IOException or
 * RuntimeException ends in the ERROR broadcast, so every request gets exactly one answer.
 */
package com.selrinex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist's track as the ringtone, notification sound or alarm sound: copies the asset or
 * downloads the remote file into the shared storage's folder for that kind of sound, adds it to the
 * media store marked as that kind, and makes it the default. Answers with a RINGTONE_SET or an ERROR
 * broadcast. Live streams are refused.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys and broadcast actions; the two broadcasts carry no extras, so a receiver learns
	 * only success or failure.
	 */
	private static final String AUDIO_ITEM = "com.selrinex.SetRingtoneService.AUDIO_ITEM";
	private static final String AUDIO_FOLDER = "com.selrinex.SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_TYPE = "com.selrinex.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.selrinex.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.selrinex.SetRingtoneService.ERROR";

	/**
	 * Applied separately to connecting and to reading, so a stalled download fails after 30 s
	 * instead of holding the worker thread.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing kind falls back to the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		if ((item == null) || item.getType().isLiveStream()) {
			broadcast(ERROR);
			return;
		}

		try {
			Uri uri = copyToMediaStore(item, folder, type);
			// Reached only after the copy succeeded, so the default never points at a half-written
			// entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(RINGTONE_SET);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(ERROR);
		} catch (RuntimeException e) {
			// Among others a SecurityException when the app may not write the system settings
			e.printStackTrace();
			broadcast(ERROR);
		}
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// Alarm and notification get their own folders; every other kind, including one outside
		// these three, goes to the ringtones folder.
		String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
		        : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
		                : Environment.DIRECTORY_RINGTONES;
		// The last segment of the item's URI becomes both the file name and DISPLAY_NAME; for
		// example, files/track1.wav gives track1.wav.
		String name = Uri.parse(item.getUri()).getLastPathSegment();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// The source is opened before any entry is made, so an unreachable download fails without
		// touching the media store; the outer finally closes it on every path.
		InputStream in = open(item, folder);
		try {
			Uri uri;
			OutputStream out;
			// From Android 10 the entry is inserted first and its stream is filled; before that
			// the file is written into the public folder and registered afterwards by its DATA
			// path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file and hands out a stream to fill it
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("The media store refused " + name);
				}
				out = getContentResolver().openOutputStream(uri);
				if (out == null) {
					throw new IOException("No stream to write " + uri);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
				// A null uri marks the older path for the steps below.
				uri = null;
			}
			try {
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					// Closing in the inner finally means a failing close is caught below, just
					// like a failing write.
					out.close();
				}
			} catch (IOException e) {
				// Only the Android 10 path has inserted an entry by this point.
				if (uri != null) {
					// Do not leave an incomplete file registered in the media store
					getContentResolver().delete(uri, null, null);
				}
				throw e;
			}
			if (uri == null) {
				uri = getContentResolver().insert(
				        MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
				if (uri == null) {
					throw new IOException("The media store refused " + name);
				}
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * An asset is opened from the playlist's folder when it has one, like the screens open it; any
	 * other track is downloaded from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// When the folder is null or empty, the name is used as it is; folder Test/radio_playlist
		// with a.mp3 opens Test/radio_playlist/a.mp3.
		if (item.isAsset()) {
			String fileName = item.getUri();
			if ((folder != null) && !"".equals(folder)) {
				fileName = folder + "/" + fileName;
			}
			return getAssets().open(fileName);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// Only a 200 answer is read; any other status ends the request with an IOException naming
		// the code.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.getUri());
		}
		// The caller closes this stream, in copyToMediaStore's outer finally.
		return connection.getInputStream();
	}

	private void broadcast(String action) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		// A receiver's filter must list CATEGORY_DEFAULT to match, since every category an intent
		// carries has to be in the filter.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}
