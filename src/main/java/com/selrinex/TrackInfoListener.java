package com.selrinex;

/**
 * Receives the tags read by an AssetInfoTask or a RemoteTrackInfoTask, on the main thread.
 */
interface TrackInfoListener {
	/**
	 * @param info the file's tags, or null when they could not be read
	 */
	void onTrackInfo(TrackInfo info);
}
