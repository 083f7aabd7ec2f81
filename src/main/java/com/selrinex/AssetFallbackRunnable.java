/*
 * Fills the activity's track-info fields from the playlist item alone, leaving artist, album, year
 * and stream text empty, then replaces the progress dialog with the track-info dialog.
 * onPrepareDialog posts it when the asset file cannot be opened.
 */
package com.selrinex;

final class AssetFallbackRunnable implements Runnable {
	final Radio94843 activity;
	final AudioItem item;

	AssetFallbackRunnable(Radio94843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Radio94843.DIALOG_PROGRESS);
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTask = null;

		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;

		this.activity.showDialog(Radio94843.DIALOG_TRACK_INFO);
	}
}
