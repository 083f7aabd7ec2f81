/*
 * Turns the result of a MetadataTask for a live-stream item into the track-info dialog. It removes
 * the progress dialog, builds the title and a multi-line status block from the returned
 * ShoutcastInfo, and shows DIALOG_TRACK_INFO. It writes the same activity fields that
 * onPrepareDialog reads, so it must finish before that dialog is prepared.
 */
package com.selrinex;

final class MetadataCallback implements MetadataTask.MetadataListener {
	final Radio94843 activity;
	final AudioItem item;

	MetadataCallback(Radio94843 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo meta) {
		this.activity.removeDialog(Radio94843.DIALOG_PROGRESS);
		this.activity.trackInfoItem = null;

		// A null result and the shared empty instance, compared by identity, both mean no
		// metadata. Only the item title is shown, and the empty stream text makes onPrepareDialog
		// hide that section.
		if ((meta == null) || meta == ShoutcastInfo.empty()) {
			// Metadata could not be retrieved
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			if (meta.getSongTitle().length() > 0) {
				this.activity.trackInfoTitle = this.item.getTitle()
				        + newLine
				        + newLine
				        + meta.getSongTitle();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}

			// Any nonzero status reads as online. Each statistic goes on its own line, joined with
			// the platform line separator.
			this.activity.trackInfoShoutcast = ((meta.getStatus() != 0) ? this.activity.getString(R.string.metadata_status_online)
			        : this.activity.getString(R.string.metadata_status_offline))
			        + newLine
			        + this.activity.getString(R.string.metadata_current_listeners,
			                meta.getCurrentListeners(),
			                meta.getUniqueListeners())
			        + newLine
			        + this.activity.getString(R.string.metadata_peak_listeners, meta.getPeakListeners())
			        + newLine
			        + this.activity.getString(R.string.metadata_max_listeners, meta.getMaxListeners())
			        + newLine
			        + this.activity.getString(R.string.metadata_bitrate, meta.getBitrate());
		}

		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoTask = null;
		this.activity.showDialog(Radio94843.DIALOG_TRACK_INFO);
	}
}
