package com.selrinex;

/**
 * Shows the track info dialog with only the item's own title and description
 * when the asset could not be opened.
 */
final class Radio97404TrackInfoFallback implements Runnable {
	final Radio97404 owner;
	final AudioItem item;

	Radio97404TrackInfoFallback(Radio97404 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when the asset could not be opened. It shows the item's own title and description,
		// and blanks every tag section.
		this.owner.removeDialog(3);
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.getTitle();
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.getDescription();
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
