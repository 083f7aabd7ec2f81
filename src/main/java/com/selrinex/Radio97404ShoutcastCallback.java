/*
 * Receives Shoutcast status for a live stream and turns it into the track info that Radio97404
 * shows. It closes progress dialog 3, writes the title and a status block into the owner's fields,
 * clears the tag fields, and opens dialog 2.
 */
package com.selrinex;

/**
 * Fills in the track info of a live stream from its Shoutcast status and shows
 * the track info dialog.
 */
final class Radio97404ShoutcastCallback implements MetadataTask.MetadataListener {
	final Radio97404 owner;
	final AudioItem item;

	Radio97404ShoutcastCallback(Radio97404 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo info) {
		this.owner.removeDialog(3);
		this.owner.trackInfoItem = null;
		String lineBreak;
		// A null info and the shared empty instance, compared by reference, both fall back to the
		// item's plain title.
		if (info != null && info != ShoutcastInfo.empty()) {
			lineBreak = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// Example: title "Station" and song "Tune" give "Station", a blank line, then
				// "Tune".
				this.owner.trackInfoTitle = this.item.getTitle() + lineBreak + lineBreak + info.getSongTitle();
			}
			else {
				this.owner.trackInfoTitle = this.item.getTitle();
			}

			// A non-zero status counts as online; each following figure goes on its own line.
			this.owner.trackInfoShoutcast = new StringBuilder()
				.append(info.getStatus() != 0 ? this.owner.getString(R.string.metadata_status_online) : this.owner.getString(R.string.metadata_status_offline))
				.append(lineBreak)
				.append(this.owner.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()) }))
				.append(lineBreak)
				.append(this.owner.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) }))
				.append(lineBreak)
				.append(this.owner.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) }))
				.append(lineBreak)
				.append(this.owner.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) }))
				.toString();
		}
		else {
			this.owner.trackInfoTitle = this.item.getTitle();
			this.owner.trackInfoShoutcast = "";
		}

		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoDescription = this.item.getDescription();
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoTask = null;
		this.owner.showDialog(2);
	}
}
