/*
 * Holds the three tags, copied out of a MediaMetadataRetriever at construction, so the retriever
 * can be released straight after and the values read later.
 */
package com.selrinex;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of an audio file. A tag the file does not have is null.
 */
final class TrackInfo {
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		// Each value is the retriever's text as given, the year included; nothing is parsed.
		this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	public String getArtist() {
		return this.artist;
	}

	public String getAlbum() {
		return this.album;
	}

	public String getYear() {
		return this.year;
	}
}
