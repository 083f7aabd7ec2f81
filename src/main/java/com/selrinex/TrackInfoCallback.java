/*
 * Handles the embedded tags read for a file or asset item. It removes the progress dialog and
 * copies artist, album and year from the TrackInfo, or blanks them when it is null. It takes the
 * title and description from the playlist item, clears the stream section and shows
 * DIALOG_TRACK_INFO.
 */
package com.selrinex;

final class TrackInfoCallback implements TrackInfoListener {
	final Radio94843 activity;
	final AudioItem item;

	TrackInfoCallback(Radio94843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(Radio94843.DIALOG_PROGRESS);
		this.activity.trackInfoItem = null;

		// Does the file have embedded metadata?
		this.activity.trackInfoTitle = this.item.getTitle();
		if (info != null) {
			this.activity.trackInfoArtist = info.getArtist();
			this.activity.trackInfoAlbum = info.getAlbum();
			this.activity.trackInfoYear = info.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;

		this.activity.showDialog(Radio94843.DIALOG_TRACK_INFO);
	}
}
