/*
 * Reads the metadata tags of one asset with a MediaMetadataRetriever and hands the resulting
 * TrackInfo, or null when the data cannot be read, to the listener given at construction.
 */
package com.selrinex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from the descriptor the screen opened. The task closes the
 * descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read: no tags
			e.printStackTrace();
			return null;
		} finally {
			// Both cleanups run on success and failure alike, each in its own try, so a failing
			// release still lets the descriptor close.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fd.close();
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
