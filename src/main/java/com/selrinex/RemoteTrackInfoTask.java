/*
 * Reads a track's artist, album and year off the main thread and hands them to a listener.
 * doInBackground opens the URI with a MediaMetadataRetriever and builds a TrackInfo, and
 * onPostExecute delivers the result, which is null on failure.
 */
package com.selrinex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (or a local one, given its path) from its URI.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first argument is read, so one task handles one track.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network URLs go through the overload that takes request headers, here an empty map;
			// anything else is treated as a local path.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable or not a file the retriever can read: no tags
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Released on every path, failure included, after TrackInfo has copied the tags
				// out.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		this.listener.onTrackInfo(info);
	}
}
