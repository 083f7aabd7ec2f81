/*
 * Turns tag data for a file or asset into track info for Radio97404. It closes progress dialog 3,
 * fills the owner's fields and opens dialog 2.
 */
package com.selrinex;

/**
 * Fills in the track info of a file from its tags and shows the track info
 * dialog.
 */
final class Radio97404TrackInfoCallback implements TrackInfoListener {
	final Radio97404 owner;
	final AudioItem item;

	Radio97404TrackInfoCallback(Radio97404 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.getTitle();
		// Without tags the artist, album and year are empty, so onPrepareDialog hides those
		// sections.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.getArtist();
			this.owner.trackInfoAlbum = trackInfo.getAlbum();
			this.owner.trackInfoYear = trackInfo.getYear();
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.getDescription();
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoTask = null;
		this.owner.showDialog(2);
	}
}
